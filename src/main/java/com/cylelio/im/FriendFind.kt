/*
 * Looks up a friend by numeric id and splices the returned JSON text, unescaped, under "friend".
 */
package com.cylelio.im

internal suspend fun friendFind(activity: MainActivity, friendId: String): String {
    val friend = activity.chat.friendFindJson(friendId.toLong())
    return """{"ok":true,"friend":${friend}}"""
}
