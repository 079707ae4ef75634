/*
 * uid.toLong() throws on non-numeric input before rtc.cancel runs, so no ok reply.
 */
package com.cylelio.im

internal suspend fun MainActivity.rtcCancel(uid: String): String {
    rtc.cancel(uid.toLong()); return "{\"ok\":true}"
}
