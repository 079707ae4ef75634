/*
 * Passes uid (parsed to Long), stage and detail to activity.rtc.ringing, then returns fixed
 * success JSON.
 */
package com.cylelio.im

class RtcRinging(private val activity: MainActivity, private val uid: String, private val stage: String, private val detail: String) {
    suspend operator fun invoke(): String {
        activity.rtc.ringing(uid.toLong(), stage, detail)
        return "{\"ok\":true}"
    }

}
