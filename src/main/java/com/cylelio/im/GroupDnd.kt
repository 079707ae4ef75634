/*
 * Sets a group's do-not-disturb flag, then answers {"ok":true}.
 */
package com.cylelio.im

suspend fun MainActivity.groupDnd(groupId: String, dnd: Boolean): String =
    chat.setGroupDnd(groupId.toLong(), dnd).let { """{"ok":true}""" }
