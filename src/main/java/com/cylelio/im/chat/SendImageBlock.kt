package com.cylelio.im.chat

import com.cylelio.im.net.AppEndpoints
import org.json.JSONObject

/**
 * Resolves the `originUrl` / `thumbUrl` of an image upload response to full
 * file URLs and returns the response as the chat content JSON.
 */
internal object SendImageBlock : (JSONObject) -> String? {
    /**
     * Edits the response in place. Keys absent from it stay absent rather than being added empty.
     */
    override fun invoke(data: JSONObject): String {
        if (data.has("originUrl")) {
            data.put("originUrl", AppEndpoints.resolveFileUrl(data.optString("originUrl")))
        }
        if (data.has("thumbUrl")) {
            data.put("thumbUrl", AppEndpoints.resolveFileUrl(data.optString("thumbUrl")))
        }
        return data.toString()
    }
}
