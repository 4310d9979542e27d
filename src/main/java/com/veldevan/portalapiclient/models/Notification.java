/*
 * Represents one notification as mapped from JSON, with read-only getters and no parsing of its
 * own. The integer constants give named codes to compare with getNotificationType. The
 * NotificationDate key is mapped straight into a Joda DateTime, while the action time stays a
 * string.
 */
package com.veldevan.portalapiclient.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Notification model class
 */

public class Notification {

    /**
     * Two groups of codes, 100001 to 100003 and a set between 21 and 26. Nothing limits
     * notificationType to these values.
     */
    public static final int GROUP_MESSAGE = 100001;
    public static final int TRIAL_FINISHED = 100002;
    public static final int OUT_OF_PROVINCE = 21;
    public static final int OUT_OF_REGION = 22;
    public static final int OUT_OF_COUNTRY = 23;
    public static final int REGULAR_SERVICE = 26;
    public static final int OTHER = 100003;

    @SerializedName("NotificationId")
    private int notificationId;

    @SerializedName("NotificationType")
    private int notificationType;

    @SerializedName("FormattedNotificationTypeDescription")
    private String formattedNotificationTypeDescription;

    @SerializedName("TranslatedNotificationType")
    private String translatedNotificationType;

    /**
     * Remains null when the JSON has no NotificationFields key, so callers must check it before
     * iterating.
     */
    @SerializedName("NotificationFields")
    private List<NameValuePair> notificationFields = null;

    @SerializedName("NotificationDate")
    private DateTime notificationDate;

    @SerializedName("NotificationActionPerformedAt")
    private String notificationActionPerformedAt;

    public int getNotificationId() {
        return notificationId;
    }

    public int getNotificationType() {
        return notificationType;
    }

    public List<NameValuePair> getNotificationFields() {
        return notificationFields;
    }

    public DateTime getNotificationDate() {
        return notificationDate;
    }

    public String getNotificationActionPerformedAt() {
        return notificationActionPerformedAt;
    }

    public String getTranslatedNotificationType() {
        return translatedNotificationType;
    }

    public String getFormattedNotificationTypeDescription() {
        return formattedNotificationTypeDescription;
    }

}
