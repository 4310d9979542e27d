/*
 * Holds string keys with no behaviour of their own; the companion object groups the push
 * notification, registration and expression keys so that they are referenced as Constants members.
 */
package com.veldevan.mamba

const val KEY_USER = "KEY_USER"
const val KEY_PASSWORD = "KEY_PASSWORD"

class Constants {

    companion object {

        const val PUSH_NOTIFICATION_ID_KEY = "com.veldevan.mamba.PUSH_NOTIFICATION_ID_KEY"
        const val PUSH_FOREGROUND_BROADCAST_KEY = "com.veldevan.mamba.PUSH_FOREGROUND_BROADCAST_KEY"

        //Register with GCM
        const val ACTION_GSM_REGISTRATION_COMPLETE = "com.Scope.Driver.REGISTRATION_COMPLETE"
        const val PREF_GSM_REGISTRATION_TOKEN = "GcmRegistrationToken"

        //EXPRESSION_KEY
        const val GLOBAL_EXPRESSION_KEY = "Out_Global_Score_Sans_Usage"
    }




}
