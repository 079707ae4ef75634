/*
 * Removes the members whose ids bridge.parseIds takes from userIds, then reports success.
 */
package com.cylelio.im

internal suspend fun MainActivity.groupRemove(groupId: String, bridge: MainActivity.NativeBridge,
    userIds: String
): String {
    chat.removeMembers(groupId.toLong(), bridge.parseIds(userIds))
    return "{\"ok\":true}"
}
