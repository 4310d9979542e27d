/*
 * Records one distraction reading: whether the driver was distracted, its type, timestamp,
 * duration and three gyroscope axes, plus mutable flags noting whether start and end events were
 * sent.
 */
package com.veldevan.common.models

data class DistractedDriverLiveEvent(
    val isDistracted: Boolean = false,
    var startEventSent: Boolean = false,
    var endEventSent: Boolean = false,
    var distractionType: DistractionDetectionType = DistractionDetectionType.NONE,
    val timestamp: Long = 0,
    val duration: Long = 0,
    val gyroX: Float = 0.0f,
    val gyroY: Float = 0.0f,
    val gyroZ: Float = 0.0f
) {
    /**
     * The combined values pair phone use with a call, split by whether a headset is used.
     */
    enum class DistractionDetectionType {
        NONE,
        USING_PHONE,
        PHONE_CALL_WITH_HEADSET,
        PHONE_CALL_WITHOUT_HEADSET,
        USING_PHONE_AND_HAVING_A_PHONE_CALL_WITH_HEADSET,
        USING_PHONE_AND_HAVING_A_PHONE_CALL_WITHOUT_HEADSET
    }
}
