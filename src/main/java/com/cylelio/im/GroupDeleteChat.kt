/*
 * Deletes a group's chat, then answers {"ok":true} once the call returns.
 */
package com.cylelio.im

suspend fun MainActivity.groupDeleteChat(groupId: String): String =
    chat.deleteGroupChat(groupId.toLong()).let { """{"ok":true}""" }
