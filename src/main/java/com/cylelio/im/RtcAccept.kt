/*
 * Passes the numeric uid and parsed answer JSON to rtc.accept, then replies ok.
 */
package com.cylelio.im

import org.json.JSONObject

internal suspend fun MainActivity.rtcAccept(uid: String, answerJson: String): String {
    rtc.accept(uid.toLong(), JSONObject(answerJson))
    return "{\"ok\":true}"
}
