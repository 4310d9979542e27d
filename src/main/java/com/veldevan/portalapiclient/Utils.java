/*
 * Small helpers that read the default locale's language and build a device id.
 */
package com.veldevan.portalapiclient;

import android.annotation.SuppressLint;
import android.provider.Settings;

import java.util.Locale;

class Utils {
    static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @SuppressLint("HardwareIds")
    static String getDeviceId(String clientTag) {
        // The id is the client tag, then an underscore, then the device's ANDROID_ID setting.
        return clientTag + "_" + Settings.Secure.getString(PortalApiClient.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }
}
