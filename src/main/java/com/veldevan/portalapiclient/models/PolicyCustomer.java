/*
 * Carries the customer attached to a policy, as Gson maps it from the JSON keys shown, and exposes
 * each value read-only; contacts is a nested object that stays null if absent.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

public class PolicyCustomer {

    @SerializedName("TenantId")
    private String tenantId;

    @SerializedName("Name")
    private String name;

    @SerializedName("Number")
    private String number;

    @SerializedName("Contacts")
    private Contacts contacts;

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public String getTenantId() {
        return tenantId;
    }

    public Contacts getContacts() {
        return contacts;
    }
}
