/*
 * Saves a friend's remark name; a non-numeric id throws before any update.
 */
package com.cylelio.im

import org.json.JSONObject

suspend fun MainActivity.friendSetRemark(friendId: String, remarkName: String): String =
    chat.updateFriendSettings(friendId.toLong(), JSONObject().put("remarkName", remarkName)).let {
        """{"ok":true}"""
    }
