/*
 * Describes one line of an order, parsed by Gson from an entry of the detail payload's OrderLines
 * array, with each field bound to its annotated JSON key. It is Serializable so it can travel
 * inside a serialized OrderDetailModel, and it exposes values only through getters, with no
 * setters.
 */
package com.brimenia.myaccount.models.orders;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OrderItemModel implements Serializable {

    @SerializedName("Error")
    private String error;

    @SerializedName("ErrorDescription")
    private String errorDescription;

    @SerializedName("OrderNo")
    private String orderNo;

    @SerializedName("ItemNo")
    private int itemNo;

    @SerializedName("LineNo")
    private int lineNo;

    @SerializedName("SpecNo")
    private String specNo;

    @SerializedName("CertNo")
    private String certNo;

    /**
     * The payload key is CoinDescription, yet the value is returned through getDescription; keep
     * the annotation string if the field is renamed.
     */
    @SerializedName("CoinDescription")
    private String description;

    /**
     * Grade holds the number and DisplayGrade the text form for the same item; both come from the
     * payload, and a missing Grade key parses as 0.
     */
    @SerializedName("Grade")
    private int grade;

    @SerializedName("DisplayGrade")
    private String displayGrade;

    @SerializedName("Country")
    private String country;

    @SerializedName("IsCurrency")
    private boolean isCurrency;

    @SerializedName("Images")
    private List<String> images;

    @SerializedName("GradeReady")
    private boolean gradesReady;

    @SerializedName("IsImageReady")
    private boolean areImagesReady;

    @SerializedName("IsBeingImaged")
    private boolean isBeingImaged;

    @SerializedName("DisplayCertNoLink")
    private boolean displayCertNoLink;

    public String getCertNo() {
        return certNo;
    }

    public String getCountry() {
        return country;
    }

    public String getDescription() {
        return description;
    }

    public String getDisplayGrade() {
        return displayGrade;
    }

    public int getGrade() {
        return grade;
    }

    public List<String> getImages() {
        return images;
    }

    public int getItemNo() {
        return itemNo;
    }

    public int getLineNo() {
        return lineNo;
    }

    public String getSpecNo() {
        return specNo;
    }

    public boolean getIsCurrency() {
        return isCurrency;
    }

    public boolean getDisplayCertNoLink() {
        return displayCertNoLink;
    }

}
