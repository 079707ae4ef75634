/*
 * Resolves requestId with one page of a conversation's messages, or with an error object.
 */
package com.cylelio.im

import org.json.JSONObject

internal suspend fun MainActivity.messagePage(
    requestId: String,
    convKey: String,
    limit: Int,
    offset: Int
) {
    try {
        val msgs = chat.messagesJson(convKey, limit, offset)
        // msgs goes in unquoted, as raw JSON.
        resolve(requestId, "{\"ok\":true,\"list\":$msgs}")
    } catch (e: Exception) {
        resolve(requestId, "{\"ok\":false,\"message\":" +
            JSONObject.quote(e.message ?: "加载失败") + "}")
    }
}
