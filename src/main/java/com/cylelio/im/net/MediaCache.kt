/*
 * Caches chat media for the WebView on disk. intercept handles only GET requests under the file
 * server's base URL that have a known media extension, and serves them from cacheDir/media under
 * the hex SHA-256 of the URL. On a miss, fetch downloads the file first. A refused request or a
 * failed download returns null, so the WebView loads the URL itself.
 */
package com.cylelio.im.net

import android.content.Context
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 聊天媒体磁盘缓存：页面对文件服务器上图片/视频/语音的 GET 请求，首次用 OkHttp 拉取落盘到
 * cacheDir/media，之后直接从磁盘返回。其它请求返回 null，交给资源映射或 WebView 自行加载。
 */
class MediaCache(context: Context) {

    private val dir = File(context.cacheDir, "media")
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    fun intercept(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url.toString()
        if (request.method != "GET" || !url.startsWith(AppEndpoints.fileBaseUrl + "/")) return null
        // The query is cut off before the text after the last dot is taken: a.JPG?v=2 gives JPG,
        // which is lowercased and maps to image/jpeg; a path with no dot gives an empty string and
        // null.
        val mime = mediaType(url.substringBefore('?').substringAfterLast('.', "")) ?: return null
        val file = File(dir, sha256(url))
        if (!file.isFile && !fetch(url, file)) return null
        return WebResourceResponse(mime, null, file.inputStream())
    }

    /** 下载到临时文件再改名，半截文件不会被当成缓存。 */
    private fun fetch(url: String, dest: File): Boolean = try {
        dir.mkdirs()
        val tmp = File(dir, dest.name + ".part")
        http.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            val body = resp.body
            if (!resp.isSuccessful || body == null) return false
            tmp.outputStream().use { body.byteStream().copyTo(it) }
        }
        // The rename's result is fetch's result, so a failed rename also counts as a miss.
        tmp.renameTo(dest)
    } catch (_: Exception) {
        false
    }

    private fun mediaType(ext: String): String? = when (ext.lowercase()) {
        "jpg", "jpeg" -> "image/jpeg"
        "png" -> "image/png"
        "gif" -> "image/gif"
        "webp" -> "image/webp"
        "mp4" -> "video/mp4"
        "webm" -> "video/webm"
        "mov" -> "video/quicktime"
        "wav" -> "audio/wav"
        "mp3" -> "audio/mpeg"
        "m4a" -> "audio/mp4"
        else -> null
    }

    private fun sha256(s: String): String =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
}
