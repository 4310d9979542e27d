/*
 * Lists the location permissions treated as mandatory for the running Android version and reports
 * which of them are not granted.
 */
package com.veldevan.mhub.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.ContextCompat

import timber.log.Timber

object SDFPermissionUtil {


    /**
     * Android 10 (Q) and later need both fine and background location, earlier versions only fine;
     * a new list is built on each call.
     */
    fun getAllMandatoryLocationPermissions(): List<String> {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            arrayListOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            )
        } else {
            arrayListOf(
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * True only when every mandatory permission is granted; each missing one is logged by name.
     */
    fun locationPermissionsGranted(context: Context): Boolean {
        val notGrantedPermissions: List<String> = getNotGrantedLocationPermissions(context)

        val granted = notGrantedPermissions.isEmpty()
        Timber.i("SDF locationPermissionsGranted: $granted")

        for (permission in notGrantedPermissions) {
            Timber.i("SDF permission not granted: $permission")
        }
        return granted
    }


    /**
     * Keeps the order of the mandatory list; on Q or later with only fine location granted, it
     * returns just ACCESS_BACKGROUND_LOCATION.
     */
    fun getNotGrantedLocationPermissions(context: Context): List<String> {
        val allMandatoryLocationPermissions = getAllMandatoryLocationPermissions()
        val notGrantedPermissions = ArrayList<String>()

        for (permission in allMandatoryLocationPermissions) {
            if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                notGrantedPermissions.add(permission)
            }
        }
        return notGrantedPermissions
    }

}
