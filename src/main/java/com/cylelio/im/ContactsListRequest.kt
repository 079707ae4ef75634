/*
 * Fetches friends then groups and resolves the request id with one JSON object.
 */
package com.cylelio.im

import org.json.JSONObject

internal class ContactsListRequest(
    private val activity: MainActivity,
    private val requestId: String,
) {
    suspend operator fun invoke() {
        try {
            val friends = activity.chat.friendListJson()
            val groups = activity.chat.groupListJson()
            activity.resolve(requestId, """{"ok":true,"friends":$friends,"groups":$groups}""")
        } catch (error: Exception) {
            // quote turns the message into an escaped JSON string literal, and a null message uses
            // the fixed fallback text.
            activity.resolve(requestId, """{"ok":false,"message":${JSONObject.quote(error.message ?: "加载失败")}}""")
        }
    }
}
