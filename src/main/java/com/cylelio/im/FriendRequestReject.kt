/*
 * Rejects a friend request by numeric id, then returns fixed ok JSON.
 */
package com.cylelio.im

internal suspend fun friendRequestReject(activity: MainActivity, id: String): String {
    activity.chat.rejectFriendRequest(id.toLong())
    return """{"ok":true}"""
}
