/*
 * Holds one order status entry parsed by Gson from JSON and exposes its id, name and extended
 * description through getters.
 */
package com.brimenia.myaccount.models.orders;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class OrderStatusModel implements Serializable {

    /**
     * These keys start with a lowercase letter, unlike those of the other order models; Gson
     * matches key names exactly, so OrderStatusID would not fill this field.
     */
    @SerializedName("orderStatusID")
    private int orderStatusId;

    @SerializedName("statusName")
    private String statusName;

    @SerializedName("statusNameShort")
    private String statusNameShort;

    @SerializedName("statusDescription")
    private String statusDescription;

    @SerializedName("extendedStatusDescription")
    private String extendedStatusDescription;

    public String getExtendedStatusDescription() {
        return extendedStatusDescription;
    }

    public int getOrderStatusId() {
        return orderStatusId;
    }

    public String getStatusName() {
        return statusName;
    }

}
