/*
 * Sends a text message through activity.chat and answers the pending request with
 * activity.resolve, passing either the chat result or an error JSON.
 */
package com.cylelio.im

import org.json.JSONObject

internal suspend fun sendMessage(
    activity: MainActivity,
    requestId: String,
    targetType: Int,
    targetId: String,
    content: String,
    ats: List<Long>,
    receipt: Boolean,
) {
    try {
        val result = activity.chat.sendText(targetType, targetId.toLong(), content, ats, receipt)
        activity.resolve(requestId, result)
    } catch (error: Exception) {
        // JSONObject.quote escapes the message so the payload stays valid JSON, and a null message
        // falls back to a default text.
        activity.resolve(requestId, """{"ok":false,"message":${JSONObject.quote(error.message ?: "发送失败")}}""")
    }
}
