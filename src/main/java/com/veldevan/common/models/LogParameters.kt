package com.veldevan.common.models

import java.util.Date

/**
 * One log entry sent to the log service.
 */
class LogParameters {
    var group: String? = null
    var body: String? = null
    var date: Date? = null
}
