/*
 * Registration form fields mapped by Gson to and from the annotated JSON keys. The class has
 * getters only, so its values come from parsing a reply. A key absent from the reply leaves its
 * field null.
 */
package com.veldevan.portalapiclient.models.post_body;

import com.google.gson.annotations.SerializedName;

/**
 * Trial (heritage) registration form; also the Registration section of TrialStatus.
 */
public class RegistrationBody {
    @SerializedName("FirstName")
    private String firstName;

    @SerializedName("Surname")
    private String surname;

    /**
     * The JSON key is PassportId while the field and getter say idNumber; renaming the field keeps
     * the wire name, but changing the annotation changes what is sent and parsed.
     */
    @SerializedName("PassportId")
    private String idNumber;

    @SerializedName("Email")
    private String email;

    @SerializedName("Phone")
    private String phone;

    @SerializedName("County")
    private String county;

    @SerializedName("Broker")
    private String broker;

    @SerializedName("DeviceId")
    private String deviceId;

    @SerializedName("UserName")
    private String username;

    /**
     * Password sits among the other form fields, so it is written whenever this object is
     * serialized.
     */
    @SerializedName("Password")
    private String password;

    public String getFirstName() {
        return firstName;
    }

    public String getSurname() {
        return surname;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getCounty() {
        return county;
    }

    public String getBroker() {
        return broker;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
