package com.veldevan.common.models

data class SDBeacon (
    var unitSerialNumber: String? = null,
    val minorId: Int = 0,
    val majorId: Int = 0,
    private val distance: Double = 0.0
) {
    enum class BeaconProximity(val value: Int) {
        NotInRange(0 ),
        Unknown(1 ),
        Far(2 ),
        Near(3 ),
        Immediate(4 )
    }

    /**
     * Estimate the proximity of this Beacon. This is calculated using the distance of the beacon
     */
    fun getProximity(): BeaconProximity {
        return getProximityFromDistance()
    }

    /**
     * Calculate the proximity of this beacon based on distance
     *
     * @return calculated Proximity
     */
    private fun getProximityFromDistance(): BeaconProximity {
        // Very close and Far are computed based on the distance
        val distance: Double = this.distance
        // Larger (less negative) values mean closer, and bounds are exclusive: -40 gives
        // Immediate, -50 gives Near, -70 gives Far, and -80 or below gives Unknown. NotInRange is
        // never returned.
        if (distance > -50.0) {
            return BeaconProximity.Immediate
        }
        return if (distance > -65.0) {
            BeaconProximity.Near
        } else if (distance > -80.0) {
            BeaconProximity.Far
        } else {
            BeaconProximity.Unknown
        }
    }

    /**
     * Returns true if the given beacon has the same minor and major id as this beacon
     */
    fun isEqualTo(beacon: SDBeacon): Boolean {
        // Ignores unitSerialNumber and distance, unlike the generated data-class equals, which
        // compares every constructor property.
        return minorId == beacon.minorId && majorId == beacon.majorId
    }
}
