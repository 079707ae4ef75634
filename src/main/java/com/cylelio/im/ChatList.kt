package com.cylelio.im

import org.json.JSONObject

/**
 * Resolves requestId with the conversations array placed under "list", or with ok false and the
 * error message.
 */
suspend fun chatList(activity: MainActivity, requestId: String) {
    try {
        val arr = activity.chat.conversationsJson()
        activity.resolve(requestId, "{\"ok\":true,\"list\":$arr}")
    } catch (e: Exception) {
        activity.resolve(requestId, "{\"ok\":false,\"message\":${JSONObject.quote(e.message ?: "加载失败")}}")
    }
}
