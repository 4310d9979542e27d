/*
 * Request body that Gson writes as PersonalNumber and EndUserIp. The constructor sets both fields,
 * and with Gson's default settings a null field is left out.
 */
package com.veldevan.portalapiclient.models.post_body;

import com.google.gson.annotations.SerializedName;

public class BankIdAuthData {
    @SerializedName("PersonalNumber")
    public String personalNumber;

    @SerializedName("EndUserIp")
    public String endUserIp;

    public BankIdAuthData(String personalNumber, String endUserIp) {
        this.personalNumber = personalNumber;
        this.endUserIp = endUserIp;
    }
}
