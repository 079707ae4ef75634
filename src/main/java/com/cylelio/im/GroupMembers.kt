/*
 * Returns a group's member list JSON, inserted unquoted, under members.
 */
package com.cylelio.im

suspend fun MainActivity.groupMembers(groupId: String): String =
    """{"ok":true,"members":${chat.groupMembersJson(groupId.toLong())}}"""
