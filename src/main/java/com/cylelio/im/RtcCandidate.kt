/*
 * Passes the numeric uid and parsed candidate JSON to rtc.candidate, then replies ok.
 */
package com.cylelio.im

import org.json.JSONObject

internal suspend fun MainActivity.rtcCandidate(uid: String, candidateJson: String): String {
    rtc.candidate(uid.toLong(), JSONObject(candidateJson))
    return "{\"ok\":true}"
}
