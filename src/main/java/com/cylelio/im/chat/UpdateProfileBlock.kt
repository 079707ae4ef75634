package com.cylelio.im.chat

import org.json.JSONObject

/** Profile edit: sets nickname / signature / sex on the profile JSON. */
internal class UpdateProfileBlock(
    private val nickName: String,
    private val signature: String,
    private val sex: Int,
) : (JSONObject) -> Unit {
    /**
     * Writes all three fields every time, even ones the user left unchanged.
     */
    override fun invoke(json: JSONObject) {
        json.put("nickName", nickName).put("signature", signature).put("sex", sex)
    }
}
