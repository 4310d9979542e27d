/*
 * Shared broadcast names, date patterns and numeric values for the portal client. The plain Z
 * pattern writes a numeric zone offset, while the quoted 'Z' pattern writes a literal letter Z.
 */
package com.veldevan.portalapiclient;

public class Constants {
    public static final String LOGOUT_BROADCAST = "com.veldevan.LOGOUT_BROADCAST";
    public static final String RD_CANCELLATION_FINISHED_BROADCAST = "com.veldevan.RD_CANCELLATION_FINISHED_BROADCAST";

    public static final String ISO_8601_DATE_FORMAT_WITHOUT_TIME_ZONE = "yyyy-MM-dd'T'HH:mm:ss";
    public static final String ISO_8601_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    static final String ISO_8601_DATE_FORMAT_WITH_Z = "yyyy-MM-dd'T'HH:mm:ss'Z'";
    public static final float TRIP_FILTER_DISTANCE = 0.1f;

    // Values used when paging parameters are added to a request.
    static final String PAGE_INDEX = "0";
    static final String PAGE_SIZE = "0";
}
