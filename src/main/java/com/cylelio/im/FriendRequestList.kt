/*
 * Lists friend requests filtered by box and status, splicing the returned JSON text under "list".
 */
package com.cylelio.im

internal suspend fun friendRequestList(activity: MainActivity, box: String, status: String): String {
    val list = activity.chat.friendRequestsJson(box, status)
    return """{"ok":true,"list":${list}}"""
}
