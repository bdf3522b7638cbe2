package com.brimenia.myaccount.models.home;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of one recent order from MembershipModel's list. Several fields are renamed from
 * their keys: "GradeReady" to gradesReady, "IsImageReady" to areImagesReady, "DisplayStatus" to
 * orderStatus and "Quantity" to itemCount. Dates and status stay strings as sent.
 */
public class RecentOrderModel implements Serializable {

    @SerializedName("GradeReady")
    private boolean gradesReady;

    @SerializedName("IsImageReady")
    private boolean areImagesReady;

    @SerializedName("SubmissionNo")
    private String submissionNo;

    @SerializedName("DateReceived")
    private String dateReceived;

    @SerializedName("DateShipped")
    private String dateShipped;

    @SerializedName("DisplayStatus")
    private String orderStatus;

    @SerializedName("Error")
    private String error;

    @SerializedName("Quantity")
    private int itemCount;

    @SerializedName("OrderNo")
    private String orderNo;

    @SerializedName("ServiceLevel")
    private String serviceLevel;

    /**
     * Deserialized but not exposed, since no getter returns it.
     */
    @SerializedName("ErrorDescription")
    private String errorDescription;

    public boolean getGradesReady() {
        return gradesReady;
    }

    public boolean getAreImagesReady() {
        return areImagesReady;
    }

    public String getDateReceived() {
        return dateReceived;
    }

    public String getDateShipped() {
        return dateShipped;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public String getError() {
        return error;
    }

    public int getItemCount() {
        return itemCount;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getServiceLevel() {
        return serviceLevel;
    }

    public String getSubmissionNo() {
        return submissionNo;
    }
}
