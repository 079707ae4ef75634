/*
 * Forwards an edit of a message by server id and returns chat's reply.
 */
package com.cylelio.im

internal suspend fun MainActivity.messageEdit(
    targetType: Int,
    serverId: String,
    content: String
): String {
    return chat.editMessage(targetType, serverId.toLong(), content)
}
