/*
 * Lists the outcomes of portal service calls and maps each one to a string resource, which
 * getErrorText turns into text through a Context.
 */
package com.veldevan.portalapiclient;

import android.content.Context;

public enum ServiceError {
    NO_ERROR,
    MISSING_CREDENTIALS_ERROR,
    SERVER_CONNECTION_ERROR,
    AUTHENTICATION_ERROR,
    NOT_FOUND,
    PARSE_ERROR,
    NO_DATA,
    NO_VEHICLES,
    NO_CACHED_DATA,
    UNKNOWN_SERVICE_ERROR,
    ARGUMENT_ERROR,
    DEVICE_ID_CHANGED,
    REGISTRATION_REQUIRED,
    DUPLICATE_REQUEST,
    CHRONOPOST_ERROR;

    public static int getErrorMessage(ServiceError error) {
        // NO_ERROR, the default branch and the constants without a case
        // (MISSING_CREDENTIALS_ERROR, NO_CACHED_DATA, UNKNOWN_SERVICE_ERROR, ARGUMENT_ERROR and
        // REGISTRATION_REQUIRED) all return the unknown-service-error string. A null error throws
        // NullPointerException at the switch.
        switch (error) {
            case NO_ERROR:
            default:
                return R.string.unknown_service_error;
            case SERVER_CONNECTION_ERROR:
                return R.string.server_connection_error;
            case AUTHENTICATION_ERROR:
                return R.string.authentication_error;
            case PARSE_ERROR:
                return R.string.parse_error;
            case NOT_FOUND:
                return R.string.not_found_error;
            case NO_DATA:
                return R.string.no_data_error;
            case NO_VEHICLES:
                return R.string.no_vehicles_error;
            case DEVICE_ID_CHANGED:
                return R.string.device_id_has_changed;
            case DUPLICATE_REQUEST:
                return R.string.return_mhub_error_unit_returned;
            case CHRONOPOST_ERROR:
                return R.string.order_mhub_error_invalid_data;
        }
    }

    public static String getErrorText(Context ctx, ServiceError error) {
        // Resolves the text from the given Context's resources, so it follows that Context's
        // locale.
        return ctx.getString(getErrorMessage(error));
    }
}
