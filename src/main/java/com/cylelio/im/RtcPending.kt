/*
 * A null from rtc.pending() becomes JSON null; otherwise its toString is embedded unquoted.
 */
package com.cylelio.im

internal suspend fun MainActivity.rtcPending(): String {
    val pending = rtc.pending()
    return "{\"ok\":true,\"pending\":${pending?.toString() ?: "null"}}"
}
