/*
 * Lists the dashboard's screens, pairing each with a title string, an icon and the fragment class
 * to show, and maps navigation key strings to entries.
 */
package com.veldevan.mamba

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.veldevan.mamba.assistance.AssistanceFragment
import com.veldevan.mamba.dashboard.DashboardFragment
import com.veldevan.mamba.drivingSkills.DrivingInfoFragment
import com.veldevan.mamba.findMyCar.FindMyCarFragment
import com.veldevan.mamba.gamification.DrivingProgressFragment

/**
 * This object is used to navigate through the Dashboard screens.
 * Each entry stores a title, an icon and the screen's fragment class.
 */

enum class ScreenType constructor(@StringRes val titleResId: Int, @DrawableRes val iconResId: Int, internal var itemClass: Class<*>) {
    /**
     * itemClass is a mutable var on a shared enum constant, so reassigning it changes the fragment
     * class for every user of that entry.
     */
    DASHBOARD(R.string.dashboard, R.drawable.ic_dashboard, DashboardFragment::class.java),
    FIND_MY_CAR(R.string.find_my_car, R.drawable.ic_location, FindMyCarFragment::class.java),
    DRIVING_INFO(R.string.driving_skills, R.drawable.ic_conduite, DrivingInfoFragment::class.java),
    PROGRESS(R.string.i_learn, R.drawable.ic_i_learn, DrivingProgressFragment::class.java),
    /**
     * ASSISTANCE is titled with the settings string, not an assistance string.
     */
    ASSISTANCE(R.string.settings, R.drawable.ic_assistance, AssistanceFragment::class.java);

    companion object {

        /**
         * Matching is exact and case-sensitive, and unknown keys return null. Key text differs
         * from entry names, e.g. "ScreenDrivingSkills" gives DRIVING_INFO.
         */
        fun fromKey(key: String): ScreenType? {
            when (key) {
                PROGRESS_NAVIGATION_KEY -> return PROGRESS
                DASHBOARD_NAVIGATION_KEY -> return DASHBOARD
                DRIVING_SKILLS_NAVIGATION_KEY -> return DRIVING_INFO
                FIND_MY_CAR_NAVIGATION_KEY -> return FIND_MY_CAR
                ASSISTANCE_NAVIGATION_KEY -> return ASSISTANCE
            }
            return null
        }
        private const val DASHBOARD_NAVIGATION_KEY = "ScreenDashboard"
        private const val DRIVING_SKILLS_NAVIGATION_KEY = "ScreenDrivingSkills"
        private const val FIND_MY_CAR_NAVIGATION_KEY = "ScreenFindMyCar"
        private const val ASSISTANCE_NAVIGATION_KEY = "ScreenAssistance"
        private const val PROGRESS_NAVIGATION_KEY = "ScreenProgress"
    }
}
