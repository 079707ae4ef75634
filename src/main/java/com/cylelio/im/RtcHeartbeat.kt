/*
 * Converts uid to a Long for rtc.heartbeat, then returns fixed ok JSON.
 */
package com.cylelio.im

internal suspend fun MainActivity.rtcHeartbeat(uid: String): String {
    rtc.heartbeat(uid.toLong()); return "{\"ok\":true}"
}
