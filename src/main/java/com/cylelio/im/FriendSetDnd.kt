/*
 * Sets one friend's do-not-disturb flag and answers {"ok":true} after the update.
 */
package com.cylelio.im

import org.json.JSONObject

suspend fun MainActivity.friendSetDnd(friendId: String, dnd: Boolean): String =
    chat.updateFriendSettings(friendId.toLong(), JSONObject().put("isDnd", dnd)).let { """{"ok":true}""" }
