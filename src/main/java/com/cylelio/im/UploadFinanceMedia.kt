/*
 * Copies an image from a content URI into a temp file on the IO dispatcher and rejects files over
 * 20 MB. Otherwise it uploads the file through the injected upload function and resolves requestId
 * with the media JSON or an error.
 */
package com.cylelio.im

import android.net.Uri

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

class UploadFinanceMedia(private val rawUri: String, private val activity: MainActivity, private val requestId: String, private val upload: suspend (file: File, fileName: String, mimeType: String) -> JSONObject) {
    suspend operator fun invoke() {
        var tmp: File? = null
        try {
            val uri = Uri.parse(rawUri)
            val mime = activity.contentResolver.getType(uri) ?: "image/jpeg"
            // The extension follows the MIME type, so image/png gives png; any other type,
            // including the image/jpeg default, falls back to jpg.
            val ext = when {
                mime.contains("png") -> "png"
                mime.contains("webp") -> "webp"
                else -> "jpg"
            }
            tmp = withContext(Dispatchers.IO) {
                activity.copyUriToTemp(uri, ext)
            }
            if (tmp.length() > 20L * 1024 * 1024) {
                activity.resolve(requestId, """{"ok":false,"message":"图片超过20MB"}""")
                return
            }
            val media = upload(tmp, "finmedia_${System.currentTimeMillis()}.$ext", mime)
            activity.resolve(requestId, """{"ok":true,"media":$media}""")
        } catch (e: Exception) {
            activity.resolve(requestId, """{"ok":false,"message":${JSONObject.quote(e.message ?: "上传失败")}}""")
        } finally {
            tmp?.delete()
        }
    }

}
