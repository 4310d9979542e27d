/*
 * Catalogues the app's spoken messages, each as three string resource ids: a header, a default
 * body and a footer. Any id an entry leaves out falls back to R.string.empty_text. Header and
 * footer ids are public so callers resolve them themselves, while the body id is private and is
 * read only through getDefaultMessage, which turns it into text with a Context. VoiceMessageGroup
 * gathers these entries into titled lists.
 */
package com.veldevan.lizy

import android.content.Context
import androidx.annotation.StringRes

/**
 * Arguments are given by position as header, default body, footer. All three are Int, so
 * reordering these parameters would swap texts in every entry below without any compile error.
 */
enum class VoiceMessage(
    @StringRes val headerTextResId: Int = R.string.empty_text,
    @StringRes private val defaultTextResId: Int = R.string.empty_text,
    @StringRes val footerTextResId: Int = R.string.empty_text
) {
    TRIP_START(
        R.string.voice_message_trip_start_header,
        R.string.start_question,
        R.string.voice_message_trip_start_footer
    ),
    TRIP_STOP(
        R.string.voice_message_trip_stop_header,
        R.string.end_question,
        R.string.voice_message_trip_stop_footer
    ),


    /**
     * The four wish entries share one header resource and differ only in body and footer, so
     * changing voice_message_wish_header changes the header of all four.
     */
    WISH_NICE_DRIVE(
        R.string.voice_message_wish_header,
        R.string.trip_record_have_a_nice_drive,
        R.string.voice_message_wish_nice_drive_footer
    ),
    WISH_NICE_DAY(
        R.string.voice_message_wish_header,
        R.string.trip_record_start_canceled_day,
        R.string.voice_message_wish_nice_day_footer
    ),
    WISH_NICE_AFTERNOON(
        R.string.voice_message_wish_header,
        R.string.trip_record_start_canceled_afternoon,
        R.string.voice_message_wish_nice_afternoon_footer
    ),
    WISH_NICE_EVENING(
        R.string.voice_message_wish_header,
        R.string.trip_record_start_canceled_evening,
        R.string.voice_message_wish_nice_evening_footer
    ),

    TRIP_RECORDED_SEND_SUGGESTION(
        R.string.voice_message_trip_recorded_send_suggestion_header,
        R.string.trip_record_end_with_trip_send_reminder,
        R.string.voice_message_trip_recorded_send_suggestion_footer
    ),
    TRIP_NUMBER(
        R.string.voice_message_trip_record_start_with_trip_count_header,
        R.string.trip_record_start_with_trip_count,
        R.string.voice_message_trip_record_start_with_trip_count_footer
    ),

    SUMMARY(
        R.string.voice_message_summary_header,
        R.string.well_done_trips_today,
        R.string.voice_message_summary_footer
    ),
    SUMMARY_ONE_TRIP(
        R.string.voice_message_summary_one_trip_header,
        R.string.well_done_trip_today,
        R.string.voice_message_summary_one_trip_footer
    ),
    SUMMARY_NO_TRIPS(
        R.string.voice_message_summary_no_trips_header,
        R.string.well_done_0,
        R.string.voice_message_summary_no_trips_footer
    ),
    SUMMARY_ONE_UNSENT(
        R.string.voice_message_one_unsent_header,
        R.string.unsent_trip_phrase,
        R.string.voice_message_one_unsent_footer
    ),
    SUMMARY_UNSENT_TRIPS(
        R.string.voice_message_unsent_trips_header,
        R.string.unsent_trips_phrase,
        R.string.voice_message_unsent_trips_footer
    ),

    GOOD_MORNING(
        R.string.voice_message_morning_header,
        R.string.good_morning,
        R.string.voice_message_morning_footer
    ),
    GOOD_AFTERNOON(
        R.string.voice_message_afternoon_header,
        R.string.good_afternoon,
        R.string.voice_message_afternoon_footer
    ),
    GOOD_EVENING(
        R.string.voice_message_evening_header,
        R.string.good_evening,
        R.string.voice_message_evening_footer
    ),

    ASSET_MISSING(
        R.string.voice_message_asset_missing_header,
        R.string.i_beacons_assets_missing,
        R.string.voice_message_asset_missing_footer
    ),
    /**
     * Shares its header with ASSET_MISSING but uses the short body and the short footer resource.
     */
    ASSET_MISSING_SHORT(
        R.string.voice_message_asset_missing_header,
        R.string.i_beacons_assets_missing_short,
        R.string.voice_message_asset_missing_footer_short
    ),

    MOT_FLIGHT(
        R.string.voice_message_mot_flight_header,
        R.string.mot_flight_detected,
        R.string.voice_message_mot_flight_footer
    ),

    ////////////////////////////////////////////// FEEDBACK MESSAGES
    FEEDBACK(
        R.string.empty_text,
        R.string.one_parameter_text,
        R.string.empty_text
    ),

    ///////////////////////////////////// location feedback messages
    GO_FORWARD(
        R.string.empty_text,
        R.string.go_forward,
        R.string.empty_text
    ),
    /**
     * Location feedback entries set header and footer to R.string.empty_text explicitly, the same
     * value the defaults give, so only the body carries distinct wording.
     */
    TURN_SLIGHTLY_LEFT(
        R.string.empty_text,
        R.string.turn_slightly_left,
        R.string.empty_text
    ),
    TURN_LEFT(
        R.string.empty_text,
        R.string.turn_left,
        R.string.empty_text
    ),
    TURN_SLIGHTLY_RIGHT(
        R.string.empty_text,
        R.string.turn_slightly_right,
        R.string.empty_text
    ),
    TURN_RIGHT(
        R.string.empty_text,
        R.string.turn_right,
        R.string.empty_text
    ),
    TURN_AROUND(
        R.string.empty_text,
        R.string.turn_around,
        R.string.empty_text
    ),

    ////////////////////////////////////////////// DAILY QUOTES
    DAILY_QUOTE_001,
    /**
     * Daily quote entries pass no arguments, so all three of their ids are R.string.empty_text and
     * getDefaultMessage returns that same resource's text for each of them; they differ only by
     * name and ordinal.
     */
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
    DAILY_QUOTE_024,

    /**
     * This semicolon ends the entry list; Kotlin requires it because the enum declares a member
     * after its entries.
     */
    ;

    /**
     * Resolves the private body id through the given Context, so the text follows that context's
     * resources and locale. getString is called with no format arguments, so any format specifier
     * in the resource comes back unfilled.
     */
    fun getDefaultMessage(ctx: Context): String {
        return ctx.getString(defaultTextResId)
    }
}
