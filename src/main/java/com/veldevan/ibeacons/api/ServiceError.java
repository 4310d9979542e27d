/*
 * Error codes for service calls, each optionally tied to a localized string resource.
 * getServiceErrorFromErrorMessage maps message text back to a code, and getErrorMessage maps a
 * code to the resource id shown to the user.
 */
package com.veldevan.ibeacons.api;

import android.content.Context;

import com.veldevan.ibeacons.R;

public enum ServiceError {
    NO_ERROR,
    MISSING_CREDENTIALS_ERROR,
    SERVER_CONNECTION_ERROR,
    AUTHENTICATION_ERROR,
    NOT_FOUND,
    PARSE_ERROR,
    NO_DATA,
    NO_CACHED_DATA,
    UNKNOWN_SERVICE_ERROR,
    ARGUMENT_ERROR,
    DEVICE_ID_CHANGED,
    REGISTRATION_REQUIRED,
    DUPLICATE_REQUEST;




    /**
     * Compares case-insensitively against the current locale's text of five resources, so only
     * those five codes can be recovered from a message. A null or unmatched message yields
     * UNKNOWN_SERVICE_ERROR. For example, the exact text of parse_error in any letter case returns
     * PARSE_ERROR.
     */
    static public ServiceError getServiceErrorFromErrorMessage(Context context,String errorMessage){
        if(errorMessage != null){
            if(errorMessage.equalsIgnoreCase(context.getString(R.string.server_connection_error)))
                return SERVER_CONNECTION_ERROR;
            if(errorMessage.equalsIgnoreCase(context.getString(R.string.authentication_error)))
                return AUTHENTICATION_ERROR;
            if(errorMessage.equalsIgnoreCase(context.getString(R.string.parse_error)))
                return PARSE_ERROR;
            if(errorMessage.equalsIgnoreCase(context.getString(R.string.no_data_error)))
                return NO_DATA;
            if(errorMessage.equalsIgnoreCase(context.getString(R.string.device_id_has_changed)))
                return DEVICE_ID_CHANGED;
        }
        return UNKNOWN_SERVICE_ERROR;
    }

    /**
     * Codes with no dedicated resource fall through to unknown_service_error. A null argument
     * makes the enum switch throw NullPointerException.
     */
    static public int getErrorMessage(ServiceError error){
        switch (error) {
            case SERVER_CONNECTION_ERROR:
                return R.string.server_connection_error;

            case AUTHENTICATION_ERROR:
                return R.string.authentication_error;

            case NOT_FOUND:
                return R.string.authentication_error;

            case PARSE_ERROR:
                return R.string.parse_error;

            case NO_DATA:
                return R.string.no_data_error;

            case DEVICE_ID_CHANGED:
                return R.string.device_id_has_changed;

            case NO_CACHED_DATA:
            case NO_ERROR:
            case MISSING_CREDENTIALS_ERROR:
            case DUPLICATE_REQUEST:
            case ARGUMENT_ERROR:
            case REGISTRATION_REQUIRED:
            default:
                return R.string.unknown_service_error;
        }
    }

}
