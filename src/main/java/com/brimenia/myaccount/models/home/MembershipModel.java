package com.brimenia.myaccount.models.home;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model of the membership summary that AppHelper passes to MainActivity under the
 * "membership" extra. The year and voucher count default to 0 and the subscription flag to false
 * when their keys are absent. The recent orders come back as RecentOrderModel items.
 */
public class MembershipModel implements Serializable {

    /**
     * The naming is crossed with the keys: this field holds "ExpireDate" and is read by
     * getExpireDateFull, while expireDate holds "ExpireDateDisplay".
     */
    @SerializedName("ExpireDate")
    private String expireDateFull;

    @SerializedName("ExpireDateDisplay")
    private String expireDate;

    @SerializedName("SinceYear")
    private int membershipStartYear;

    @SerializedName("VoucherCount")
    private int voucherCount;

    @SerializedName("DaysToExpireDisplay")
    private String daysToExpire;

    @SerializedName("ValidSubscription")
    private boolean hasValidSubscription;

    /**
     * The key is lowercase, unlike the others. Typed as List<Object>, its elements are left as
     * Gson's generic maps and values, and no getter exposes them.
     */
    @SerializedName("vouchers")
    private List<Object> voucherList;

    @SerializedName("RecentOrders")
    private List<RecentOrderModel> recentOrderList;

    @SerializedName("QuarterlySpecialEndDate")
    private String quarterlySpecialEndDate;

    public String getDaysToExpire() {
        return daysToExpire;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public String getExpireDateFull() {
        return expireDateFull;
    }

    public int getMembershipStartYear() {
        return membershipStartYear;
    }

    public List<RecentOrderModel> getRecentOrderList() {
        return recentOrderList;
    }

    public int getVoucherCount() {
        return voucherCount;
    }

    public boolean getHasValidSubscription() {
        return hasValidSubscription;
    }
}
