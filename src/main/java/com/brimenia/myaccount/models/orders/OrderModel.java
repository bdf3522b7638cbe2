/*
 * Holds the summary of one order as Gson reads it from JSON, filling each field from its annotated
 * key. Many keys match those in OrderDetailModel, such as OrderID, OrderNo and DisplayStatus,
 * while StatusShort and Courier appear only here and no order lines are held. Values are read
 * through getters, and nothing changes them after parsing.
 */
package com.brimenia.myaccount.models.orders;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderModel implements Serializable {

    @SerializedName("OrderID")
    private int orderId;

    @SerializedName("OrderNo")
    private String orderNo;

    @SerializedName("Service")
    private String serviceLevel;

    @SerializedName("SubmissionNo")
    private String submissionNo;

    @SerializedName("DateReceived")
    private String dateReceived;

    @SerializedName("DateShipped")
    private String dateShipped;

    @SerializedName("ItemCount")
    private int itemCount;

    @SerializedName("OrderStatusID")
    private int orderStatusId;

    @SerializedName("DisplayStatus")
    private String orderStatus;

    /**
     * StatusShort is a separate string from DisplayStatus; the payload supplies both, and no code
     * here derives one from the other.
     */
    @SerializedName("StatusShort")
    private String orderStatusShort;

    @SerializedName("IsOrderShared")
    private boolean isOrderShared;

    @SerializedName("Courier")
    private String shippingService;

    @SerializedName("TrackingUrl")
    private String trackingUrl;

    public String getDateReceived() {
        return dateReceived;
    }

    public String getDateShipped() {
        return dateShipped;
    }

    public int getItemCount() {
        return itemCount;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public int getOrderStatusId() {
        return orderStatusId;
    }

    public String getOrderStatusShort() {
        return orderStatusShort;
    }

    public String getServiceLevel() {
        return serviceLevel;
    }

    public String getSubmissionNo() {
        return submissionNo;
    }

}
