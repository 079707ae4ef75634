/*
 * Recalls a message through activity.chat and returns its result string.
 */
package com.cylelio.im

internal suspend fun recallMessage(activity: MainActivity, targetType: Int, serverId: String): String {
    return activity.chat.recall(targetType, serverId.toLong())
}
