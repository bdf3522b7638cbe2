/*
 * Gson model of banknote turnaround times, each kept as a display string. Every field drops the
 * "US" prefix of its JSON key, so getValue reads "USValue" and getHighValueReholder reads
 * "USHighValueReholder". A missing key leaves its getter returning null. Being Serializable, the
 * model can be passed in Intent extras.
 */
package com.brimenia.myaccount.models.home;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BanknoteTurnaroundTimesModel implements Serializable {

    @SerializedName("USValue")
    private String value;

    @SerializedName("USRegular")
    private String regular;

    @SerializedName("USEconomy")
    private String economy;

    @SerializedName("USModern")
    private String modern;

    @SerializedName("USExpress")
    private String express;

    @SerializedName("USSpecialIssues")
    private String specialIssues;

    @SerializedName("USBulkConsecutive")
    private String bulkConsecutive;

    @SerializedName("USBulkNonConsecutive")
    private String bulkNonConsecutive;

    @SerializedName("USReholder")
    private String reholder;

    @SerializedName("USHighValue")
    private String highValue;

    @SerializedName("USHighValueReholder")
    private String highValueReholder;

    @SerializedName("USRarity")
    private String rarity;

    public String getBulkConsecutive() {
        return bulkConsecutive;
    }

    public String getBulkNonConsecutive() {
        return bulkNonConsecutive;
    }

    public String getEconomy() {
        return economy;
    }

    public String getExpress() {
        return express;
    }

    public String getHighValue() {
        return highValue;
    }

    public String getHighValueReholder() {
        return highValueReholder;
    }

    public String getModern() {
        return modern;
    }

    public String getRarity() {
        return rarity;
    }

    public String getRegular() {
        return regular;
    }

    public String getReholder() {
        return reholder;
    }

    public String getSpecialIssues() {
        return specialIssues;
    }

    public String getValue() {
        return value;
    }
}
