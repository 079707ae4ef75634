/*
 * Builds video chat content from an upload response: name, size and type come from the local file,
 * and url and thumbUrl become full file URLs.
 */
package com.cylelio.im.chat

import com.cylelio.im.net.AppEndpoints
import java.io.File
import org.json.JSONObject

/**
 * Builds the video chat content `{name,size,mimeType,url,thumbUrl}` from a
 * video upload response.
 */
internal class SendVideoBlock(
    private val fileName: String,
    private val file: File,
    private val contentType: String,
) : (JSONObject) -> String? {
    override fun invoke(data: JSONObject): String {
        val content = JSONObject()
            .put("name", fileName)
            .put("size", file.length())
            .put("mimeType", contentType)
            .put("url", AppEndpoints.resolveFileUrl(data.optString("url")))
        // An absent or empty thumbUrl leaves the key out instead of storing an empty URL.
        val thumb = data.optString("thumbUrl")
        if (thumb.isNotEmpty()) content.put("thumbUrl", AppEndpoints.resolveFileUrl(thumb))
        return content.toString()
    }
}
