/*
 * Dissolves a group by numeric id, then answers {"ok":true}.
 */
package com.cylelio.im

suspend fun MainActivity.groupDissolve(groupId: String): String =
    chat.dissolveGroup(groupId.toLong()).let { """{"ok":true}""" }
