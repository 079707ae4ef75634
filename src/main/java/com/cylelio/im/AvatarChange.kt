/*
 * Copies the picked Uri to a temp file, uploads it as the new avatar and replies with the server
 * JSON; the temp file, once created, is deleted on every exit.
 */
package com.cylelio.im

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

internal suspend fun MainActivity.avatarChange(uri: String, requestId: String) {
    var tmp: File? = null
    try {
        val u = Uri.parse(uri)
        val mime = contentResolver.getType(u) ?: "image/jpeg"
        // Matches by substring, e.g. image/png gives png; unknown types fall back to jpg.
        val ext = when { "png" in mime -> "png"; "webp" in mime -> "webp"; else -> "jpg" }
        tmp = withContext(Dispatchers.IO) { copyUriToTemp(u, ext) }
        if (tmp.length() > 20 * 1024 * 1024) { resolve(requestId, "{\"ok\":false,\"message\":\"图片超过20MB\"}"); return }
        val json = chat.changeAvatar(tmp, "avatar_${System.currentTimeMillis()}.$ext", mime)
        resolve(requestId, json)
    } catch (e: Exception) {
        resolve(requestId, "{\"ok\":false,\"message\":${JSONObject.quote(e.message ?: "换头像失败")}}")
    } finally { tmp?.delete() }
}
