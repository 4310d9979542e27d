/*
 * Enumerates five dashboard view kinds, with no properties or behaviour.
 */
package com.veldevan.mamba.dashboard

enum class DashboardViewEnum {
    DETAILS,
    DRIVING_ASSESSMENT,
    LOGBOOK,
    LOGBOOK_EXP,
    NO_TRIPS,
}
