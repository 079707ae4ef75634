/*
 * Deletes a friend by numeric id and returns fixed ok JSON after the deletion.
 */
package com.cylelio.im

internal suspend fun friendDelete(activity: MainActivity, friendId: String): String {
    activity.chat.deleteFriend(friendId.toLong())
    return """{"ok":true}"""
}
