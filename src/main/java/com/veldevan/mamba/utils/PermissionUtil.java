/*
 * Checks permission request results: true only when the array holds at least one entry and every
 * entry equals PERMISSION_GRANTED, so an empty array counts as denied.
 */
package com.veldevan.mamba.utils;

import android.content.pm.PackageManager;

public abstract class PermissionUtil {
    public static boolean verifyPermissions(int[] grantResults) {
        if(grantResults.length < 1) {
            return false;
        }
        for(int result : grantResults) {
            if(result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
