/*
 * Invites friends, whose ids the bridge parses from one string, into a group.
 */
package com.cylelio.im

suspend fun MainActivity.groupInvite(
    bridge: MainActivity.NativeBridge,
    groupId: String,
    friendIds: String,
): String =
    chat.inviteMembers(groupId.toLong(), bridge.parseIds(friendIds)).let { """{"ok":true}""" }
