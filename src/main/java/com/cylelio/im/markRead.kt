/*
 * Forwards a read mark to chat, sending 0 for an unparsable messageId.
 */
package com.cylelio.im

internal suspend fun MainActivity.markRead(
    targetType: Int,
    targetId: String,
    messageId: String
): String {
    return chat.markRead(targetType, targetId.toLong(), messageId.toLongOrNull() ?: 0L)
}
