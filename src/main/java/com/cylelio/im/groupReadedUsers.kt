package com.cylelio.im

internal suspend fun MainActivity.groupReadedUsers(
    groupId: String,
    messageId: String
): String {
    // An unparsable messageId falls back to 0L, while a bad groupId throws.
    val body = chat.groupReadedUsersJson(groupId.toLong(), messageId.toLongOrNull() ?: 0L)
    // Splice "ok" into the returned JSON object by dropping its opening brace
    return "{\"ok\":true," + body.substring(1)
}
