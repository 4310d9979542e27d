/*
 * Holds the detail view of one notification and reads typed values out of its name/value field
 * list. getField scans the list for a key, and getDateTimeField builds on it to parse the "Date"
 * entry. getDateTimeCreated parses the creation date string.
 */
package com.veldevan.portalapiclient.models;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import org.joda.time.DateTime;

public class NotificationDetails {

    @SerializedName("Id")
    private int id;

    @SerializedName("PolicyId")
    private int policyId;

    @SerializedName("NotificationType")
    private String notificationType;

    @SerializedName("FormattedNotificationTypeDescription")
    private String formattedNotificationTypeDescription;

    @SerializedName("TranslatedNotificationType")
    private String translatedNotificationType;

    @SerializedName("DateCreated")
    private String dateCreated;

    @SerializedName("ActionPerformedAt")
    private String actionPerformedAt;

    @SerializedName("GroupMessageId")
    private String groupMessageId;

    @SerializedName("EmailDeliveredAt")
    private String emailDeliveredAt;

    @SerializedName("NotificationFields")
    private List<NameValuePair> notificationFields = null;

    public int getId() {
        return id;
    }

    public String getNotificationType() {
        return notificationType;
    }

    public String getDateCreated() {
        return dateCreated;
    }

    /**
     * @return
     * creation date and time of this notification, parsed from the date string
     */
    public DateTime getDateTimeCreated() {
        // dateCreated goes to DateTime.parse as it is, with no null or empty check, so it must
        // hold an ISO 8601 string or the parse fails.
        return DateTime.parse(this.dateCreated);
    }

    public String getActionPerformedAt() {
        return actionPerformedAt;
    }

    public String getGroupMessageId() {
        return groupMessageId;
    }

    public String getEmailDeliveredAt() {
        return emailDeliveredAt;
    }

    public int getPolicyId() {return policyId;}

    public List<NameValuePair> getNotificationFields() {
        return notificationFields;
    }

    public String getFormattedNotificationTypeDescription() {
        return formattedNotificationTypeDescription;
    }

    public String getTranslatedNotificationType() {return translatedNotificationType;}

    /**
     * Linear scan that returns the value of the first entry whose name equals the key,
     * case-sensitively. A null or empty key, a null list, or no match all give null.
     */
    private String getField(String key) {
        if (!TextUtils.isEmpty(key)) {
            List<NameValuePair> fields = this.getNotificationFields();
            if (fields != null) {
                for (NameValuePair field : fields) {
                    if (key.equals(field.getName())) {
                        return field.getValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null when the "Date" entry is absent or empty. Otherwise the value is parsed as ISO
     * 8601, and a malformed value makes the parse throw.
     */
    public DateTime getDateTimeField() {
        String field = this.getField("Date");
        if (!TextUtils.isEmpty(field)) {
            return DateTime.parse(field);
        }
        return null;
    }

}
