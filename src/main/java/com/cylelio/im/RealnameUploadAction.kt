/*
 * Uploads one ID-card photo from a content URI and answers requestId through activity.resolve. It
 * checks the MIME type, copies the content to a temp file on the IO dispatcher, checks the size,
 * and then uploads the file. The temp file is deleted at the end.
 */
package com.cylelio.im

import android.net.Uri
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RealnameUploadAction(
    private val uriString: String,
    private val activity: MainActivity,
    private val requestId: String,
    private val side: String
) {
    suspend operator fun invoke() {
        var file: File? = null
        try {
            val uri = Uri.parse(uriString)
            // If the resolver reports no type, the content is treated as JPEG.
            val mimeType = activity.contentResolver.getType(uri) ?: "image/jpeg"
            // Matching is by substring, so image/png gives png; any other type, such as
            // image/webp, is rejected with a message.
            val extension = when {
                mimeType.contains("png") -> "png"
                mimeType.contains("jpeg") || mimeType.contains("jpg") -> "jpg"
                else -> {
                    activity.resolve(requestId, "{\"ok\":false,\"message\":\"身份证照片仅支持JPG或PNG格式\"}")
                    return
                }
            }
            
            withContext(Dispatchers.IO) {
                file = activity.copyUriToTemp(uri, extension)
            }
            
            val f = file!!
            // The limit is 40 × 1024 × 1024 = 41,943,040 bytes.
            if (f.length() > 40 * 1024 * 1024) {
                activity.resolve(requestId, "{\"ok\":false,\"message\":\"身份证照片大小必须在40MB以内\"}")
                return
            }
            
            val media = activity.realname.uploadMedia(
                side, f, "idcard_${side}_${System.currentTimeMillis()}.$extension", mimeType, activity.nextRequestId()
            )
            activity.resolve(requestId, "{\"ok\":true,\"media\":$media}")
        } catch (e: Exception) {
            // quote escapes the message, so the reply stays valid JSON.
            activity.resolve(requestId, "{\"ok\":false,\"message\":${JSONObject.quote(e.message ?: "上传失败")}}")
        } finally {
            // Runs on the early returns and on the error path too.
            file?.delete()
        }
    }
}
