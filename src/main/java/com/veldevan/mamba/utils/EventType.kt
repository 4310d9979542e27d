/*
 * Integer event codes kept in a companion object, so callers read them as EventType.NAME without
 * creating an instance.
 */
package com.veldevan.mamba.utils

class EventType {
	companion object {
		const val IDLING_BEHAVIOUR = 52
		const val FREEWHEELING_BEHAVIOUR = 53
		const val ACCELERATION_BEHAVIOUR = 54
		const val BRAKING_BEHAVIOUR = 55
		const val CORNERING_BEHAVIOUR = 56
		const val SWERVING_BEHAVIOUR = 57
		const val ACCIDENT_BEHAVIOUR = 58
		const val LANECHANGE_BEHAVIOUR = 59
		const val RPM_BEHAVIOUR = 51
		const val SPEEDING_BEHAVIOUR = 50


		const val IDLING = 143
		const val BRAKING = 155
		const val ACCELERATION = 153
		const val SPEEDING = 150
		const val TOWING = 117
		/**
		 * Equals TOWING, so either name matches the same code.
		 */
		const val TOWING_BEHAVIOUR = 117


		const val ACCIDENT = 235
	}
}
