/*
 * Holds one feedback submission. The date defaults to the current time at construction, and the
 * app version and id default to fixed strings.
 */
package co.quarofen.scannerapp.feedback.model

import co.quarofen.scannerapp.utils.MyDateUtils

data class Feedback(
        val emailId: String? = "",
        val feedbackText: String? = "",
        val device: String? = "",
        val androidVersion: String? = "",
        val date: String = MyDateUtils.getStandardTime(System.currentTimeMillis()),
        val appVersion: String = "1.1.1",
        val appId: String = "co.quarofen.scannerapp"
)
