/*
 * Sends a group's parsed JSON patch to chat; a bad id or bad JSON throws, otherwise it returns a
 * fixed success object.
 */
package com.cylelio.im

import org.json.JSONObject

internal suspend fun MainActivity.groupModifyProfile(
    groupId: String,
    patchJson: String
): String {
    chat.modifyGroupMerged(groupId.toLong(), JSONObject(patchJson))
    return "{\"ok\":true}"
}
