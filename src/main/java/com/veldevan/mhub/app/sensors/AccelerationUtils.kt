package com.veldevan.mhub.app.sensors

import kotlin.ranges.LongRange

object AccelerationUtils {

    /**
     * Finds the timestamp in the given list that is closest to the target timestamp.
     *
     * @return Long The timestamp from the list that is closest to the target, or -1 if the list is empty
     */
    fun getClosestMatchTimestamp(target: Long, values: List<Long>): Long {
        var returnValue = -1L

        // Sorted copy, so first and last are the minimum and maximum.
        val accelerationBufferTimeStampsSorted = values.sortedBy { it }
        val accelerationBufferTimeStampsSortedSize = accelerationBufferTimeStampsSorted.size

        // Empty input gives -1; a single timestamp is returned whatever the target.
        when(accelerationBufferTimeStampsSortedSize) {
            0 -> return -1L
            1 -> return accelerationBufferTimeStampsSorted.first()
        }

        val isInRange = isTargetTimeInRangeOfBuffer(target, accelerationBufferTimeStampsSorted)

        // If target time stamp is outside of the range of the buffer, then return the min or max timestamp with respect to the target
        if (!isInRange) {
            // An out-of-range target snaps to the nearer end of the buffer.
            return if (target < accelerationBufferTimeStampsSorted.first()) {
                accelerationBufferTimeStampsSorted.first()
            } else {
                accelerationBufferTimeStampsSorted.last()
            }
        }


        var minDiff = Math.abs(accelerationBufferTimeStampsSorted[0] - target)
        returnValue = accelerationBufferTimeStampsSorted[0]

        for (i in 0 until accelerationBufferTimeStampsSorted.size) {
            val diff = Math.abs(accelerationBufferTimeStampsSorted[i] - target)
            // Strict less-than keeps the earlier timestamp on a tie: target 15 with 10 and 20
            // returns 10.
            if (diff < minDiff) {
                minDiff = diff
                returnValue = accelerationBufferTimeStampsSorted[i]
            }
        }
        return returnValue
    }

    /**
     * Function that returns true if the target time stamp is in the range of the buffer
     * @return True if target time stamp is in range. False otherwise
    */
    fun isTargetTimeInRangeOfBuffer(target: Long, values: List<Long>): Boolean {
        val bufferMinTime = values.minOrNull()
        val bufferMaxTime = values.maxOrNull()

        if (bufferMinTime != null && bufferMaxTime != null) {
            // Inclusive at both ends, so a target equal to the minimum or maximum is in range; an
            // empty list gives false.
            val range: LongRange = bufferMinTime .. bufferMaxTime
            return range.contains(target)
        } else {
            return false
        }
    }
}
