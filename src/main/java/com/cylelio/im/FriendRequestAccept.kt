/*
 * Accepts a friend request by numeric id, then returns fixed ok JSON.
 */
package com.cylelio.im

internal suspend fun friendRequestAccept(activity: MainActivity, id: String): String {
    activity.chat.acceptFriendRequest(id.toLong())
    return """{"ok":true}"""
}
