/*
 * Holds one distracted-driving detection with gyroscope readings, a timestamp and a duration, plus
 * mutable flags that record whether its start and end were already reported. It also translates
 * its detection type into the protobuf enum used elsewhere. Callers update the same instance as
 * reporting progresses, and `ongoingEvent` reads those flags.
 */
package com.veldevan.mhub.models

import com.veldevan.common.models.DistractedDriverLiveEvent
import com.veldevan.mhub.proto.enums.DistractedDrivingTypeProto.DistractedDrivingType

data class DistractedDriverEvent(
    var id: Int = 0,

    val isDistracted: Boolean = false,
    var startEventSent: Boolean = false,
    var endEventSent: Boolean = false,
    var distractionType: DistractedDriverLiveEvent.DistractionDetectionType = DistractedDriverLiveEvent.DistractionDetectionType.NONE,
    var timestamp: Long = 0,
    var duration: Long = 0,
    val gyroX: Float = 0f,
    val gyroY: Float = 0f,
    val gyroZ: Float = 0f,


    
    ) {
    /**
     * An event counts as ongoing only after its start was sent and before its end is; a fresh
     * instance with both flags false is not ongoing.
     */
    fun ongoingEvent(): Boolean {
        return startEventSent && !endEventSent
    }

    /**
     * Each detection type maps to the protobuf constant of the same name, except NONE, which
     * becomes UNDEFINED. The `when` has no else branch, so a new detection type will not compile
     * until a branch is added here.
     */
    fun getMProfilerDistractionType(): DistractedDrivingType {
        return when (distractionType) {
            DistractedDriverLiveEvent.DistractionDetectionType.NONE -> {
                DistractedDrivingType.UNDEFINED
            }

            DistractedDriverLiveEvent.DistractionDetectionType.USING_PHONE -> {
                DistractedDrivingType.USING_PHONE
            }

            DistractedDriverLiveEvent.DistractionDetectionType.PHONE_CALL_WITH_HEADSET -> {
                DistractedDrivingType.PHONE_CALL_WITH_HEADSET
            }

            DistractedDriverLiveEvent.DistractionDetectionType.PHONE_CALL_WITHOUT_HEADSET -> {
                DistractedDrivingType.PHONE_CALL_WITHOUT_HEADSET
            }

            DistractedDriverLiveEvent.DistractionDetectionType.USING_PHONE_AND_HAVING_A_PHONE_CALL_WITH_HEADSET -> {
                DistractedDrivingType.USING_PHONE_AND_HAVING_A_PHONE_CALL_WITH_HEADSET
            }

            DistractedDriverLiveEvent.DistractionDetectionType.USING_PHONE_AND_HAVING_A_PHONE_CALL_WITHOUT_HEADSET -> {
                DistractedDrivingType.USING_PHONE_AND_HAVING_A_PHONE_CALL_WITHOUT_HEADSET
            }
        }
    }
}
