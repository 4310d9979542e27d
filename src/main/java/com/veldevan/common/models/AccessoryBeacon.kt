/*
 * A Gson model of an accessory beacon. If majorId or minorId was never set, or was set to 0, the
 * getter computes it from two bytes of the colon-separated MAC. If uuid is null, the getter
 * returns a fixed string instead.
 */
package com.veldevan.common.models

import com.google.gson.annotations.SerializedName

data class AccessoryBeacon(
    @SerializedName("Mac")
    var mac: String = "",
    @SerializedName("HardwareRevision")
    var hardwareRevision: String = "",
    @SerializedName("Manufacturer")
    var manufacturer: String = "",
    @SerializedName("FirmwareRevision")
    var firmwareRevision: String = ""
) {
    var licensePlate: String? = null

    var subscriptionId: Int = 0

    var subscriptionUnitSerialNumber: String? = null

    // When unset, derived from MAC bytes 4 (low) and 5 (high)
    @SerializedName("MajorId")
    var majorId: Int = 0
        get() {
            // A stored 0 counts as unset, so an id of 0 can never be read back; the derived value
            // is recomputed on each read and never stored.
            if (field == 0) {
                if (mac.length >= 12) {
                    val hexValues = mac.split(":")
                    // For MAC "AA:BB:CC:DD:EE:FF": 256 * 0xFF (255) = 65280, plus 0xEE (238) gives
                    // 65518; results span 0 to 65535.
                    var major = 256 * hexValues[5].toInt(16)
                    major += hexValues[4].toInt(16)
                    return major
                }
            }
            return field
        }

    // When unset, derived from MAC bytes 2 (low) and 3 (high)
    @SerializedName("MinorId")
    var minorId: Int = 0
        get() {
            if (field == 0) {
                if (mac.length >= 12) {
                    val hexValues = mac.split(":")
                    // For the same MAC: 256 * 0xDD (221) = 56576, plus 0xCC (204) gives 56780.
                    var minor = 256 * hexValues[3].toInt(16)
                    minor += hexValues[2].toInt(16)
                    return minor
                }
            }
            return field
        }

    @SerializedName("UUId")
    var uuid: String? = null
        get() {
            // The type is nullable, but this getter never returns null.
            if (field == null) {
                return "E2C56DB5-DFFB-48D2-B060-D0F5A71096E0"
            }
            return field
        }
}
