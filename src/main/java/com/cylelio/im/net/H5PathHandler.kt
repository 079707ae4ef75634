/*
 * Serves WebView requests under "h5/" from a directory on disk and falls back to the bundled
 * assets handler for everything else. activeDir is asked again on every request, so a changed or
 * null directory takes effect at once. A file is served only if it exists and its resolved path
 * lies inside that directory. Its MIME type comes from the file extension.
 */
package com.cylelio.im.net

import android.webkit.WebResourceResponse

import androidx.webkit.WebViewAssetLoader

import java.io.File
import java.io.FileInputStream

class H5PathHandler(
    private val assets: WebViewAssetLoader.AssetsPathHandler,
    private val activeDir: () -> File?
) : WebViewAssetLoader.PathHandler {

    override fun handle(path: String): WebResourceResponse? {
        val dir = activeDir()
        if (dir != null && path.startsWith("h5/")) {
            val rel = path.removePrefix("h5/")
            val f = File(dir, rel)
            // canonicalPath can throw an IOException; any exception here falls back to the bundled
            // asset instead of failing the request.
            try {
                // Canonical paths resolve ".." and symlinks, so "h5/../x" ends up outside dir and
                // is refused. Adding the separator also stops a sibling such as "h5data" from
                // matching a dir named "h5".
                if (f.isFile && f.canonicalPath.startsWith(dir.canonicalPath + File.separator)) {
                    val (mime, enc) = typeOf(rel)
                    return WebResourceResponse(mime, enc, FileInputStream(f))
                }
            } catch (_: Exception) {
                // fall through to bundled asset
            }
        }
        // This is also reached when there is no active directory, the path lacks the "h5/" prefix,
        // or the file is missing.
        return assets.handle(path)
    }

    private fun typeOf(name: String): Pair<String, String?> {
        // Uses the text after the last dot, lowercased, so "a.JS" counts as "js". A name with no
        // dot yields "" and becomes octet-stream. Text types get utf-8 as the encoding, and binary
        // types get null.
        return when (name.substringAfterLast('.', "").lowercase()) {
            "html", "htm" -> "text/html" to "utf-8"
            "css" -> "text/css" to "utf-8"
            "js", "mjs" -> "application/javascript" to "utf-8"
            "json" -> "application/json" to "utf-8"
            "svg" -> "image/svg+xml" to "utf-8"
            "png" -> "image/png" to null
            "jpg", "jpeg" -> "image/jpeg" to null
            "gif" -> "image/gif" to null
            "webp" -> "image/webp" to null
            "ico" -> "image/x-icon" to null
            "woff" -> "font/woff" to null
            "woff2" -> "font/woff2" to null
            "ttf" -> "font/ttf" to null
            "mp3" -> "audio/mpeg" to null
            "wav" -> "audio/wav" to null
            "mp4" -> "video/mp4" to null
            else -> "application/octet-stream" to null
        }
    }
}
