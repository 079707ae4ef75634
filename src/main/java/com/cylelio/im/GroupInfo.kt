/*
 * Wraps a group's info JSON, inserted as is, in an ok reply.
 */
package com.cylelio.im

suspend fun MainActivity.groupInfo(groupId: String): String =
    """{"ok":true,"group":${chat.groupInfoJson(groupId.toLong())}}"""
