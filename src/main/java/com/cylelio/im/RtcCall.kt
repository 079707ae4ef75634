/*
 * Passes the numeric uid, mode and parsed offer to rtc.call, then replies ok.
 */
package com.cylelio.im

import org.json.JSONObject

internal suspend fun MainActivity.rtcCall(uid: String, mode: String, offerJson: String): String {
    rtc.call(uid.toLong(), mode, JSONObject(offerJson))
    return "{\"ok\":true}"
}
