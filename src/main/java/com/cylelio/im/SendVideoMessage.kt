/*
 * Sends a video given as a content URI: it copies the data to a cache file on the IO dispatcher,
 * checks the size, uploads it with chat.sendVideo, and answers requestId with the result or an
 * error JSON.
 */
package com.cylelio.im

import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** content URI -> 本地临时文件，再复用 sendVideo 上传。
 *  必须等拷贝完成后才走上传：一次发一个文件，发完 finally 清临时文件。 */
internal suspend fun MainActivity.sendVideoMessage(uri: String, requestId: String, targetType: Int, targetId: String) {
    var tmp: File? = null
    try {
        val u = Uri.parse(uri)
        val mime = contentResolver.getType(u) ?: "video/mp4"
        // The extension follows the MIME type: video/quicktime gives mov, and an unknown or
        // missing type gives mp4.
        val ext = when {
            mime.contains("webm") -> "webm"
            mime.contains("quicktime") || mime.contains("mov") -> "mov"
            mime.contains("matroska") -> "mkv"
            mime.contains("avi") -> "avi"
            else -> "mp4"
        }
        tmp = withContext(Dispatchers.IO) {
            val out = File.createTempFile("vid_", ".$ext", cacheDir)
            try {
                contentResolver.openInputStream(u)!!.use { input ->
                    out.outputStream().use { input.copyTo(it) }
                }
            } catch (e: Exception) {
                // tmp is not yet set here, so the outer finally cannot delete this partial copy.
                out.delete()
                throw e
            }
            out
        }
        // The 500 MB limit is checked only after copying, and the early return still runs finally.
        if (tmp.length() > 500L * 1024 * 1024) {
            resolve(requestId, """{"ok":false,"message":"视频超过500MB"}""")
            return
        }
        val fileName = "vid_${System.currentTimeMillis()}.$ext"
        // A non-numeric targetId throws here and is reported by the catch below.
        val r = chat.sendVideo(targetType, targetId.toLong(), tmp, fileName, mime)
        resolve(requestId, r)
    } catch (e: Exception) {
        resolve(requestId, """{"ok":false,"message":${JSONObject.quote(e.message ?: "视频发送失败")}}""")
    } finally {
        tmp?.delete()
    }
}
