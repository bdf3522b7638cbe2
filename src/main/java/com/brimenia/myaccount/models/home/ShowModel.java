package com.brimenia.myaccount.models.home;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson model of a show listing: title, place, start and end dates as strings, page and directions
 * links, and a list of badge strings. Any absent key, including "Badges", leaves its getter
 * returning null rather than an empty value.
 */
public class ShowModel implements Serializable {

    @SerializedName("Title")
    private String title;

    @SerializedName("State")
    private String state;

    @SerializedName("Location")
    private String location;

    @SerializedName("City")
    private String city;

    @SerializedName("StartDate")
    private String startDate;

    @SerializedName("EndDate")
    private String endDate;

    @SerializedName("ShowUrl")
    private String showUrl;

    @SerializedName("DirectionsUrl")
    private String directionsUrl;

    @SerializedName("Badges")
    private List<String> badgeList;

    public List<String> getBadgeList() {
        return badgeList;
    }

    public String getCity() {
        return city;
    }

    public String getDirectionsUrl() {
        return directionsUrl;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getLocation() {
        return location;
    }

    public String getShowUrl() {
        return showUrl;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getState() {
        return state;
    }

    public String getTitle() {
        return title;
    }
}
