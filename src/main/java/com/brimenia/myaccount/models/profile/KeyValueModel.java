/*
 * Holds one key and value pair parsed from JSON, as used for the state and country lists of
 * ProfileModel.
 */
package com.brimenia.myaccount.models.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class KeyValueModel implements Serializable {

    @SerializedName("Key") private String key;
    @SerializedName("Value") private String value;

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

}
