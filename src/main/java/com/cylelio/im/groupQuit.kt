/*
 * Asks chat to quit a group, then returns a fixed success object.
 */
package com.cylelio.im

internal suspend fun MainActivity.groupQuit(groupId: String): String {
    chat.quitGroup(groupId.toLong())
    return "{\"ok\":true}"
}
