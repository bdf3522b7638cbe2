/*
 * Holds one order's full details as parsed by Gson, which fills each field from the JSON key named
 * in its @SerializedName annotation, not from the field name. The order's lines nest as
 * OrderItemModel objects and its status entries as OrderStatusModel objects, both Serializable, so
 * the whole graph can go through Java serialization. Only the shared flag can be changed after
 * parsing.
 */
package com.brimenia.myaccount.models.orders;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class OrderDetailModel implements Serializable {

    /**
     * The error fields arrive in the same payload as the order, so an error reply still parses
     * into this class; keys that are absent leave them null.
     */
    @SerializedName("Error")
    private String error;

    @SerializedName("ErrorDescription")
    private String errorDescription;

    @SerializedName("OrderID")
    private int orderId;

    @SerializedName("SubmissionNo")
    private String submissionNo;

    @SerializedName("OrderNo")
    private String orderNo;

    /**
     * Renaming a Java field is harmless, but changing an annotation string breaks the mapping: the
     * DisplayStatus text lands in orderStatus, and a key that matches no annotation leaves its
     * field at null, 0 or false.
     */
    @SerializedName("DisplayStatus")
    private String orderStatus;

    @SerializedName("Service")
    private String serviceLevel;

    @SerializedName("TrackingUrl")
    private String trackingUrl;

    @SerializedName("DateReceived")
    private String dateReceived;

    @SerializedName("DateShipped")
    private String dateShipped;

    @SerializedName("ItemCount")
    private int itemCount;

    @SerializedName("OrderStatusID")
    private int orderStatusId;

    @SerializedName("GradeReady")
    private boolean gradesReady;

    @SerializedName("IsImageReady")
    private boolean areImagesReady;

    @SerializedName("OrderLines")
    private List<OrderItemModel> orderItems;

    @SerializedName("OrderStatusSetting")
    private List<OrderStatusModel> orderStatusDetails;

    @SerializedName("IsInvoiceAvailable")
    private boolean isInvoiceAvailable;

    @SerializedName("IsOrderShared")
    private boolean isOrderShared;

    @SerializedName("IsBeingImaged")
    private boolean isBeingImaged;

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

    public String getError() {
        return error;
    }

    public String getErrorDescription() {
        return errorDescription;
    }

    public int getItemCount() {
        return itemCount;
    }

    public int getOrderId() {
        return orderId;
    }

    /**
     * Returns the parsed list itself, not a copy, so a caller's changes are seen by every holder
     * of this model.
     */
    public List<OrderItemModel> getOrderItems() {
        return orderItems;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public String getOrderStatus() {
        return orderStatus;
    }

    public List<OrderStatusModel> getOrderStatusDetails() {
        return orderStatusDetails;
    }

    public int getOrderStatusId() {
        return orderStatusId;
    }

    public String getServiceLevel() {
        return serviceLevel;
    }

    public String getSubmissionNo() {
        return submissionNo;
    }

    public String getTrackingUrl() {
        return trackingUrl;
    }

    public boolean getIsBeingImaged() {
        return isBeingImaged;
    }

    public boolean getIsInvoiceAvailable() {
        return isInvoiceAvailable;
    }

    public boolean getIsOrderShared() {
        return isOrderShared;
    }

    public void setIsOrderShared(boolean isOrderShared) {
        this.isOrderShared = isOrderShared;
    }

}
