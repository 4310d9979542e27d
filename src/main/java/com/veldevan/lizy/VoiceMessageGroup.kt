/*
 * Sorts VoiceMessage entries into titled groups, each holding a string resource id for its title
 * and an ordered list of messages. Callers test membership with containsMessage and derive a
 * per-group preference key from the entry name. Stored settings are therefore tied to the enum
 * name, not to the title or the list contents.
 */
package com.veldevan.lizy

import androidx.annotation.StringRes
import com.veldevan.lizy.VoiceMessage.*

enum class VoiceMessageGroup(
    @StringRes val titleResId: Int,
    val messages: List<VoiceMessage>
) {
    // FEEDBACK and DAILY_QUOTES_GROUP below hold empty lists, so containsMessage returns false for
    // every message on them. DAILY_QUOTES_GROUP shares its title resource with DAILY_QUOTES_LIST,
    // which holds the 24 quote entries.
    TRIP_DETECTION(
        R.string.voice_message_group_title_trip_detection,
        listOf(
            TRIP_START,
            TRIP_STOP,

            WISH_NICE_DRIVE,
            WISH_NICE_DAY,
            WISH_NICE_AFTERNOON,
            WISH_NICE_EVENING,

            TRIP_RECORDED_SEND_SUGGESTION,
            VoiceMessage.TRIP_NUMBER
        )
    ),

    APP_START(
        R.string.voice_message_group_title_app_start,
        listOf(
            SUMMARY,
            SUMMARY_ONE_TRIP,
            SUMMARY_NO_TRIPS,
            SUMMARY_ONE_UNSENT,
            SUMMARY_UNSENT_TRIPS
        )
    ),

    GREETINGS(
        R.string.voice_message_group_title_greetings,
        listOf(
            GOOD_MORNING,
            GOOD_AFTERNOON,
            GOOD_EVENING
        )
    ),

    FEEDBACK(
        R.string.voice_message_group_title_feedback,
        listOf(
        )
    ),

    I_BEACONS(
        R.string.voice_message_group_title_i_beacons,
        listOf(
            ASSET_MISSING,
            ASSET_MISSING_SHORT
        )
    ),

    MOT(
        R.string.voice_message_group_title_mot,
        listOf(
            MOT_FLIGHT
        )
    ),

    FIND_MY_CAR(
        R.string.voice_message_group_find_my_car,
        listOf(
            GO_FORWARD,
            TURN_AROUND,
            TURN_LEFT,
            TURN_RIGHT,
            TURN_SLIGHTLY_LEFT,
            TURN_SLIGHTLY_RIGHT
        )
    ),

    DAILY_QUOTES_GROUP(
        R.string.voice_message_group_daily_quotes,
        listOf()
    ),

    DAILY_QUOTES_LIST(
        R.string.voice_message_group_daily_quotes,
        listOf(
            DAILY_QUOTE_001,
            DAILY_QUOTE_002,
            DAILY_QUOTE_003,
            DAILY_QUOTE_004,
            DAILY_QUOTE_005,
            DAILY_QUOTE_006,
            DAILY_QUOTE_007,
            DAILY_QUOTE_008,
            DAILY_QUOTE_009,
            DAILY_QUOTE_010,
            DAILY_QUOTE_011,
            DAILY_QUOTE_012,
            DAILY_QUOTE_013,
            DAILY_QUOTE_014,
            DAILY_QUOTE_015,
            DAILY_QUOTE_016,
            DAILY_QUOTE_017,
            DAILY_QUOTE_018,
            DAILY_QUOTE_019,
            DAILY_QUOTE_020,
            DAILY_QUOTE_021,
            DAILY_QUOTE_022,
            DAILY_QUOTE_023,
            DAILY_QUOTE_024
        )
    );

    // Linear search of messages by enum identity. It returns false for a message listed in no
    // group, and for any message asked of a group whose list is empty.
    fun containsMessage(voiceMessage: VoiceMessage): Boolean {
        return messages.contains(voiceMessage)
    }

    // Recomputed on each access from the entry's name; for example, MOT gives "MOT_PREF". Renaming
    // an entry changes its key, so a value stored under the old key is no longer found through
    // this property.
    val preferenceKey: String get() {
        return "${this.name}_PREF"
    }
}
