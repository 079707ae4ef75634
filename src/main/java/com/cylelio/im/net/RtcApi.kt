/*
 * Wraps the private WebRTC signalling endpoints of ApiClient. It fetches ICE servers and pending
 * calls, and posts offer, answer, candidate and call-state events, each addressed to the peer uid
 * in the query string.
 */
package com.cylelio.im.net

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

class RtcApi(private val api: ApiClient) {
    private fun enc(v: Any?) = URLEncoder.encode(v?.toString().orEmpty(), "UTF-8")

    /**
     * Builds the action path with a URL-encoded uid. Mode is appended only when it is non-null and
     * non-empty, so accept and the state posts never send it.
     */
    private fun privateUrl(action: String, uid: Long, mode: String? = null) =
        "/webrtc/private/$action?uid=${enc(uid)}" + (if (mode.isNullOrEmpty()) "" else "&mode=${enc(mode)}")

    /**
     * Any payload that is not an array, including null, falls back to an empty array.
     */
    suspend fun iceServers(): JSONArray =
        (api.getData("/webrtc/private/ice-servers") as? JSONArray) ?: JSONArray()

    suspend fun call(uid: Long, mode: String, offer: JSONObject) {
        api.postData(privateUrl("call", uid, mode), offer)
    }

    suspend fun accept(uid: Long, answer: JSONObject) {
        api.postData(privateUrl("accept", uid), answer)
    }

    suspend fun candidate(uid: Long, candidate: JSONObject) {
        api.postData(privateUrl("candidate", uid), candidate)
    }

    suspend fun reject(uid: Long) { api.postData(privateUrl("reject", uid), JSONObject()) }

    suspend fun cancel(uid: Long) { api.postData(privateUrl("cancel", uid), JSONObject()) }

    suspend fun hangup(uid: Long) { api.postData(privateUrl("hangup", uid), JSONObject()) }

    suspend fun heartbeat(uid: Long) { api.postData(privateUrl("heartbeat", uid), JSONObject()) }

    suspend fun failed(uid: Long, reason: String) {
        // Each character outside word characters, the CJK range and the listed punctuation becomes
        // an underscore. The text is then cut to 120 characters before it is URL-encoded.
        val safe = reason.replace(Regex("[^\\w\u4e00-\u9fa5 :.,|/-]"), "_").take(120)
        api.postData(privateUrl("failed", uid) + "&reason=${enc(safe)}", JSONObject())
    }

    suspend fun ringing(uid: Long, stage: String, detail: String = "") {
        val safe = detail.replace(Regex("[^\\w\u4e00-\u9fa5 :.,|/-]"), "_").take(120)
        api.postData(privateUrl("ringing", uid) + "&stage=${enc(stage)}" +
            (if (safe.isEmpty()) "" else "&detail=${enc(safe)}"), JSONObject())
    }

    suspend fun pending(): Any? = api.getData("/webrtc/private/pending")
}
