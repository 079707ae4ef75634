/*
 * Passes the numeric uid and reason text to rtc.failed, then replies ok.
 */
package com.cylelio.im

internal suspend fun MainActivity.rtcFailed(uid: String, reason: String): String {
    rtc.failed(uid.toLong(), reason); return "{\"ok\":true}"
}
