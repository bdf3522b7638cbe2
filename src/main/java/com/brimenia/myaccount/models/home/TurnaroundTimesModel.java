package com.brimenia.myaccount.models.home;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of turnaround times as display strings, with five service levels (economy, express,
 * modern, modern gold, regular) for both US and World. Each field name is its JSON key with the
 * leading prefix lowercased, for example "WorldModernGold" to worldModernGold, and each has a
 * matching getter. Missing keys give null.
 */
public class TurnaroundTimesModel implements Serializable {

    @SerializedName("USEconomy")
    private String usEconomy;

    @SerializedName("USExpress")
    private String usExpress;

    @SerializedName("USModern")
    private String usModern;

    @SerializedName("USModernGold")
    private String usModernGold;

    @SerializedName("USRegular")
    private String usRegular;

    @SerializedName("WorldEconomy")
    private String worldEconomy;

    @SerializedName("WorldExpress")
    private String worldExpress;

    @SerializedName("WorldModern")
    private String worldModern;

    @SerializedName("WorldModernGold")
    private String worldModernGold;

    @SerializedName("WorldRegular")
    private String worldRegular;

    public String getUsEconomy() {
        return usEconomy;
    }

    public String getUsExpress() {
        return usExpress;
    }

    public String getUsModern() {
        return usModern;
    }

    public String getUsModernGold() {
        return usModernGold;
    }

    public String getUsRegular() {
        return usRegular;
    }

    public String getWorldEconomy() {
        return worldEconomy;
    }

    public String getWorldExpress() {
        return worldExpress;
    }

    public String getWorldModern() {
        return worldModern;
    }

    public String getWorldModernGold() {
        return worldModernGold;
    }

    public String getWorldRegular() {
        return worldRegular;
    }
}
