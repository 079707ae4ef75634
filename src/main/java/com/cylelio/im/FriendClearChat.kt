/*
 * Deletes the private chat for a numeric friend id, then returns fixed ok JSON.
 */
package com.cylelio.im

internal suspend fun friendClearChat(activity: MainActivity, friendId: String): String {
    activity.chat.deletePrivateChat(friendId.toLong())
    return """{"ok":true}"""
}
