/*
 * Holds a user's profile as parsed by Gson from JSON, with a primary address and a list of
 * shipping addresses as AddressModel objects, plus state and country lists of KeyValueModel pairs.
 * Setters let callers replace the editable values (name, email, phone, username, birthday and
 * primary address) on the same instance, while the remaining fields keep the values from parsing.
 */
package com.brimenia.myaccount.models.profile;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ProfileModel implements Serializable {

    @SerializedName("Name") private String name;

    @SerializedName("UserName") private String username;

    @SerializedName("CustomerNo") private String customerNo;

    /**
     * The DOB value is stored and set as a plain string with no format enforced, so the model
     * holds whatever the setter receives.
     */
    @SerializedName("DOB") private String birthday;

    @SerializedName("ProfileImage") private String profileImage;

    @SerializedName("Email") private String email;

    @SerializedName("PhoneNo") private String phoneNumber;

    @SerializedName("StateList") private List<KeyValueModel> stateList;

    @SerializedName("CountryList") private List<KeyValueModel> countryList;

    @SerializedName("PrimaryAddress") private AddressModel primaryAddress;

    @SerializedName("IsDealer") private boolean isDealer;

    @SerializedName("ShippingAddresses")
    private List<AddressModel> shippingAddressList;

    public String getBirthday() { return birthday; }

    public List<KeyValueModel> getCountryList() { return countryList; }

    public String getName() {
        return name;
    }

    public String getCustomerNo() {
        return customerNo;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public AddressModel getPrimaryAddress() { return primaryAddress; }

    public String getProfileImage() {
        return profileImage;
    }

    public List<KeyValueModel> getStateList() {
        return stateList;
    }

    public String getUsername() {
        return username;
    }

    public boolean getIsDealer() {
        return isDealer;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Replaces the whole address object rather than editing its fields, since AddressModel offers
     * no setters.
     */
    public void setPrimaryAddress(AddressModel primaryAddress) {
        this.primaryAddress = primaryAddress;
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
