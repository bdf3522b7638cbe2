package com.brimenia.myaccount.models.home;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson model of a package lookup: the package date, the number of days searched and whether a
 * package was found. These default to null, 0 and false when absent.
 */
public class PackageTrackerModel implements Serializable {

    @SerializedName("PackageDate")
    private String packageDate;

    @SerializedName("SearchDays")
    private int searchDays;

    @SerializedName("PackageFound")
    private boolean packageFound;

    public String getPackageDate() {
        return packageDate;
    }

    public int getSearchDays() {
        return searchDays;
    }

    public boolean getPackageFound() {
        return packageFound;
    }
}
