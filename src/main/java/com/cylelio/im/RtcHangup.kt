/*
 * Converts uid to a Long for rtc.hangup, then returns fixed ok JSON.
 */
package com.cylelio.im

internal suspend fun MainActivity.rtcHangup(uid: String): String {
    rtc.hangup(uid.toLong()); return "{\"ok\":true}"
}
