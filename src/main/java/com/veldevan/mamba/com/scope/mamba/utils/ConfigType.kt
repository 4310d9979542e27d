/*
 * Maps string keys to app config types, each of which carries a string resource for its title.
 */
package com.veldevan.mamba.com.scope.mamba.utils

import androidx.annotation.StringRes
import com.veldevan.mamba.R

enum class ConfigType(@StringRes val titleResId: Int) {
    SMART(R.string.app_type_smart_title),
    BLE(R.string.app_type_ble_title),
    MHUB(R.string.app_type_mhub_title),
    UBI(R.string.app_type_ubi_title);
    companion object {
        /**
         * Keys mapped to config types by [fromKey]
         */
        private const val KEY_BLE = "BeaconRecording"
        private const val KEY_SMART = "NoBeaconRecording"
        private const val KEY_MHUB = "ExternalRecordingAssistance"
        private const val KEY_UBI = "ReadOnly"

        /**
         * Matching is exact and case-sensitive, and any unrecognised key falls back to UBI. For
         * example, "BeaconRecording" gives BLE but "beaconrecording" gives UBI.
         */
        fun fromKey(key: String): ConfigType = when (key) {
            KEY_UBI -> UBI
            KEY_BLE -> BLE
            KEY_SMART -> SMART
            KEY_MHUB -> MHUB
            else -> UBI
        }
    }
}
