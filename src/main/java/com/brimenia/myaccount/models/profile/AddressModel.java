/*
 * Carries one postal address, filled either by Gson from the annotated JSON keys or by the
 * constructor, which sets every field at once. It is Serializable so it can be stored inside a
 * serialized ProfileModel, and once it is built no method changes it.
 */
package com.brimenia.myaccount.models.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AddressModel implements Serializable {

    @SerializedName("Name") private String recipientName;
    @SerializedName("Address") private String address;
    @SerializedName("Address2") private String address2;
    @SerializedName("City") private String city;
    @SerializedName("StateCode") private String state;
    @SerializedName("PostCode") private String zipcode;
    @SerializedName("CountryCode") private String countryCode;
    /**
     * The selected indexes are plain ints held beside the state and country codes; nothing in this
     * class checks that an index agrees with its code, so callers must keep the two in step.
     */
    @SerializedName("StateCodeSelectedIndex") private int stateIndex;
    @SerializedName("CountryCodeSelectedIndex") private int countryIndex;

    public AddressModel(String recipientName, String address, String address2,
                        String city, String state, String zipcode, String countryCode,
                        int stateIndex, int countryIndex) {
        this.recipientName = recipientName;
        this.address = address;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.zipcode = zipcode;
        this.countryCode = countryCode;
        this.stateIndex = stateIndex;
        this.countryIndex = countryIndex;
    }

    public String getAddress() {
        return address;
    }

    public String getAddress2() {
        return address2;
    }

    public String getCity() {
        return city;
    }

    public int getCountryIndex() {
        return countryIndex;
    }

    public int getStateIndex() {
        return stateIndex;
    }

    public String getZipcode() {
        return zipcode;
    }

}
