/*
 * Embeds the string form of rtc.iceServers() unquoted as the iceServers JSON value.
 */
package com.cylelio.im

internal suspend fun MainActivity.rtcIceServers(): String {
    val servers = rtc.iceServers()
    return "{\"ok\":true,\"iceServers\":$servers}"
}
