/*
 * Carries one activation of a rule for a vehicle unit, together with the push-notification
 * service, token and device that go with it, as mapped from JSON by Gson. The activation time is
 * kept as raw text and is parsed only when it is read.
 */
package com.veldevan.portalapiclient.models.poi;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class RuleActivation {
    @SerializedName("RuleInstanceId")
    public long ruleId;

    @SerializedName("PolicyVehicleUnitId")
    public long policyVehicleUnitId;

    @SerializedName("PushNotificationService")
    public String pushNotificationService;

    @SerializedName("PushNotificationToken")
    public String pushNotificationToken;

    @SerializedName("DeviceId")
    public String deviceId;

    @SerializedName("Description")
    public String description;

    @SerializedName("ActivatedOn")
    private String activationDate;

    /**
     * Parses anew on each call with Joda's string constructor, which expects ISO-8601 text and
     * throws on malformed input. Returns null when the field is absent.
     */
    public DateTime getActivationDate() {
        return activationDate != null ? new DateTime(activationDate) : null;
    }
}
