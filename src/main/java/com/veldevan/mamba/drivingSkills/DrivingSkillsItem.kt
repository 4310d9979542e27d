/*
 * Holds one skill category's matched feedback and expression; both stay null until
 * matchFeedbackWithExpression assigns them.
 */
package com.veldevan.mamba.drivingSkills

import com.veldevan.portalapiclient.models.AnalyticsExpression
import com.veldevan.portalapiclient.models.DrivingFeedback

class DrivingSkillsItem(var type: TYPE) {

    enum class TYPE(){
        GLOBAL,
        ACCELERATION,
        BREAKING,
        CORNERING,
        USAGE,
        NIGHT,
        HIGHWAY
    }

    var feedback : DrivingFeedback? = null
    var expression: AnalyticsExpression? = null
}
