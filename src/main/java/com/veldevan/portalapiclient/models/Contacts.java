/*
 * Holds a contact record that Gson fills from JSON. Most fields are public strings that are read
 * directly. The birth date is kept as a private raw string and is parsed only when
 * getBirthDateTime is called.
 */
package com.veldevan.portalapiclient.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class Contacts {


    @SerializedName("Email")
    public String email;

    @SerializedName("Type")
    public String type;

    @SerializedName("Title")
    public String title;

    @SerializedName("Name")
    public String name;

    @SerializedName("FirstName")
    public String firstName;

    @SerializedName("Gender")
    public String gender;

    /**
     * Only an exact, case-sensitive "F" counts. Null, "f" and any other value give false.
     */
    public boolean isFemale() {
        return "F".equals(gender);
    }

    @SerializedName("BirthDate")
    private String birthDate;

    /**
     * Returns null when the string is null or empty, and also when Joda-Time cannot parse it. A
     * parse failure is printed and then swallowed, so callers see only the null.
     */
    public DateTime getBirthDateTime() {
        if(!TextUtils.isEmpty(birthDate)) {
            try {
                return DateTime.parse(birthDate);
            }catch(IllegalArgumentException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }


    @SerializedName("CompanyName")
    public String companyName;

    @SerializedName("Phone")
    public String phone;

    @SerializedName("MobilePhone")
    public String mobilePhone;

    @SerializedName("Address")
    public String address;

    @SerializedName("City")
    public String city;

    @SerializedName("ZipCode")
    public String zipCode;

    @SerializedName("Country")
    public String country;


}
