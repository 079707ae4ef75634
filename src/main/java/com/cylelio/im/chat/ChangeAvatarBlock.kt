package com.cylelio.im.chat

import org.json.JSONObject

/** Avatar change: sets the profile's avatar URLs. */
internal class ChangeAvatarBlock(
    private val origin: String,
    private val thumb: String,
) : (JSONObject) -> Unit {
    /**
     * Mutates the given profile JSON in place, overwriting any existing values.
     */
    override fun invoke(json: JSONObject) { json.put("headImage", origin).put("headImageThumb", thumb) }
}
