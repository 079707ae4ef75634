/*
 * Sends an image message. It picks an extension from the content type, copies the URI to a temp
 * file on the IO dispatcher, rejects files over 20 MB, and then hands the file to activity.chat.
 * Each caught outcome answers the request through activity.resolve, and the temp file is deleted
 * at the end.
 */
package com.cylelio.im

import android.net.Uri

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun sendImageMessage(
    activity: MainActivity,
    requestId: String,
    targetType: Int,
    targetId: String,
    uri: String,
) {
    var temp: File? = null
    try {
        val u = Uri.parse(uri)
        // An unknown content type defaults to JPEG, so image/webp gives webp and anything
        // unmatched gives jpg.
        val mime = activity.contentResolver.getType(u) ?: "image/jpeg"
        val ext = when {
            mime.contains("png") -> "png"
            mime.contains("webp") -> "webp"
            mime.contains("gif") -> "gif"
            else -> "jpg"
        }
        // The copy runs on Dispatchers.IO so that stream and disk work stays off the caller's
        // thread.
        temp = withContext(Dispatchers.IO) {
            activity.copyUriToTemp(u, ext)
        }
        // The limit is 20 × 1024 × 1024 = 20,971,520 bytes, and it is measured on the copied temp
        // file.
        if (temp.length() > 20L * 1024L * 1024L) {
            activity.resolve(requestId, """{"ok":false,"message":"图片超过20MB"}""")
            return
        }
        val result = activity.chat.sendImage(
            targetType,
            targetId.toLong(),
            temp,
            "img_${System.currentTimeMillis()}.$ext",
            mime,
        )
        activity.resolve(requestId, result)
    } catch (error: Exception) {
        activity.resolve(requestId, """{"ok":false,"message":${JSONObject.quote(error.message ?: "图片发送失败")}}""")
    } finally {
        // This runs on success, failure and the early size return, and temp stays null if parsing
        // or copying threw.
        temp?.delete()
    }
}
