/*
 * Write-only request body: callers set the token and the service name through the setters, and
 * Gson sends them as PushNotificationToken and PushNotificationService. A setter that is never
 * called leaves its field null, and Gson omits null fields by default.
 */
package com.veldevan.portalapiclient.models.post_body;

import com.google.gson.annotations.SerializedName;

public class PushConfigBody {
    @SerializedName("PushNotificationToken")
    private String pushNotificationToken;

    @SerializedName("PushNotificationService")
    private String pushNotificationService;

    public void setPushNotificationToken(String pushNotificationToken) {
        this.pushNotificationToken = pushNotificationToken;
    }

    public void setPushNotificationService(String pushNotificationService) {
        this.pushNotificationService = pushNotificationService;
    }
}
