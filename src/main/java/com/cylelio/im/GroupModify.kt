/*
 * Renames a group by numeric id, then answers {"ok":true}.
 */
package com.cylelio.im

suspend fun MainActivity.groupModify(groupId: String, name: String): String =
    chat.modifyGroupName(groupId.toLong(), name).let { """{"ok":true}""" }
