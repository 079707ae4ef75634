/*
 * Converts uid to a Long for rtc.reject, then returns fixed ok JSON.
 */
package com.cylelio.im

internal suspend fun MainActivity.rtcReject(uid: String): String {
    rtc.reject(uid.toLong()); return "{\"ok\":true}"
}
