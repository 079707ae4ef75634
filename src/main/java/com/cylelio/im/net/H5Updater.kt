/*
 * Checks a remote JSON manifest on one background thread and, when it names a version newer than
 * the current one that this APK accepts, downloads the zip, verifies its SHA-256, unpacks it into
 * a temporary directory and renames that to h5_active. The dl_version value in shared prefs
 * records the applied version, and both effectiveVersion and activeDir read it. The version is
 * written only after the rename succeeds. activeDir returns the directory only when that version
 * exceeds the baseline and index.html is present.
 */
package com.cylelio.im.net

import android.content.Context
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.zip.ZipInputStream

/**
 * H5 静默热更新：
 * - 后台拉取版本清单与更新包，
 *   校验 sha256 → unzip → 切换到 filesDir/h5_active。
 */
class H5Updater(private val context: Context) {

    private companion object {
        const val TAG = "H5Updater"
        // 清单地址
        const val MANIFEST_URL = "https://h5-update.example/h5/version.json"
    }

    private val prefs = context.getSharedPreferences("h5_update", Context.MODE_PRIVATE)
    /**
     * One thread runs tasks one at a time, so two checks never touch h5_new or h5_active
     * concurrently.
     */
    private val io = Executors.newSingleThreadExecutor()
    private val activeRoot = File(context.filesDir, "h5_active")

    private fun dlVersion(): Int = prefs.getInt("dl_version", 0)

    /** 当前生效版本：已下载版本与 APK 内置基线 2 取较大者 */
    fun effectiveVersion(): Int {
        // With dl_version unset it reads 0, giving 2; after applying v7 it gives 7.
        return maxOf(2, dlVersion())
    }

    /** 已下载更新目录，尚未下载过或缺少 index.html -> null */
    fun activeDir(): File? =
        if (dlVersion() > 2 && File(activeRoot, "index.html").exists()) activeRoot else null

    /** 静默后台取更新：在单线程执行器中运行；更新成功后调用 onApplied */
    fun checkInBackground(onApplied: () -> Unit = {}) {
        // Errors such as a JSONException from a malformed manifest are logged and dropped.
        // onApplied runs on this executor thread, and only when check returns true.
        io.execute {
            try {
                if (check()) onApplied()
            } catch (e: Exception) {
                Log.w(TAG, "H5 热更检查失败: ${e.message}")
            }
        }
    }

    private fun check(): Boolean {
        val manifest = httpGetText(MANIFEST_URL) ?: return false
        val obj = JSONObject(manifest)
        val remoteV = obj.optInt("version", 0)
        val minVc = obj.optInt("minVersionCode", 0)
        val url = obj.optString("url")
        val sha = obj.optString("sha256").lowercase(Locale.ROOT)
        // Only strictly newer versions go on: remote 3 with nothing downloaded passes (3 > 2),
        // while remote 2 stops here.
        if (remoteV <= maxOf(2, dlVersion())) return false
        // 当前 APK versionCode 为 5
        if (5 < minVc) {
            Log.i(
                TAG,
                "H5 v$remoteV 需要 APK versionCode≥$minVc，当前5，跳过"
            )
            return false
        }
        // optString returns an empty string for missing keys, so a manifest without url or sha256
        // ends here.
        if (url.isEmpty() || sha.isEmpty()) return false

        // The finally block deletes this zip on every exit once the download is attempted.
        val zip = File(context.cacheDir, "h5_$remoteV.zip")
        try {
            if (!download(url, zip)) return false
            // 包完整性：校验 sha256
            if (!sha256(zip).equals(sha, ignoreCase = true)) {
                Log.w(TAG, "H5 包校验失败，丢弃"); return false
            }
            // 解压到临时目录
            val tmp = File(context.filesDir, "h5_new"); tmp.deleteRecursively(); tmp.mkdirs()
            if (!unzipSafely(zip, tmp)) {
                tmp.deleteRecursively(); return false
            }
            if (!File(tmp, "index.html").exists()) {
                tmp.deleteRecursively(); return false
            }
            // 替换生效目录
            activeRoot.deleteRecursively()
            if (tmp.renameTo(activeRoot)) {
                // The version is stored only after the swap succeeds; apply writes asynchronously.
                prefs.edit().putInt("dl_version", remoteV).apply()
                Log.i(TAG, "H5 已更新到 v$remoteV")
                return true
            }
            tmp.deleteRecursively(); return false
        } finally {
            zip.delete()
        }
    }

    /** zip 解压 + zip-slip 防护（拒绝 .. / 绝对路径等越界条目） */
    private fun unzipSafely(zip: File, destRoot: File): Boolean {
        // The trailing separator stops a sibling such as h5_new2 from passing the prefix check.
        val rootPath = destRoot.canonicalPath + File.separator
        ZipInputStream(zip.inputStream()).use { zis ->
            var e = zis.nextEntry
            while (e != null) {
                val name = e.name.replace('\\', '/')
                // Any name containing two dots is rejected, even inside a file name. The
                // canonical-path check below also catches escapes the text test misses.
                if (name.startsWith("/") || name.contains("..")) {
                    Log.w(TAG, "非法条目名: $name"); return false
                }
                val out = File(destRoot, name)
                val canon = out.canonicalPath
                if (!canon.startsWith(rootPath)) {
                    Log.w(TAG, "目录穿越: $name"); return false
                }
                if (e.isDirectory) {
                    out.mkdirs()
                } else {
                    out.parentFile?.mkdirs()
                    // copyTo reads only the current entry's bytes, because ZipInputStream signals
                    // end of stream at each entry boundary.
                    out.outputStream().use { zis.copyTo(it) }
                }
                zis.closeEntry()
                e = zis.nextEntry
            }
        }
        return true
    }

    private fun download(url: String, dest: File): Boolean {
        val conn = open(url) ?: return false
        return try {
            if (conn.responseCode !in 200..299) return false
            conn.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } }
            // A response with an empty body counts as a failed download.
            dest.length() > 0
        } catch (e: Exception) {
            false
        } finally {
            conn.disconnect()
        }
    }

    private fun httpGetText(url: String): String? {
        val conn = open(url) ?: return null
        return try {
            if (conn.responseCode !in 200..299) return null
            conn.inputStream.bufferedReader().use { it.readText() }
        } catch (e: Exception) {
            null
        } finally {
            conn.disconnect()
        }
    }

    private fun open(url: String): HttpURLConnection? {
        return try {
            (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 10_000
                readTimeout = 30_000
                requestMethod = "GET"
                instanceFollowRedirects = true
                setRequestProperty("Cache-Control", "no-cache")
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun sha256(f: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use {
            val buf = ByteArray(8192)
            var n: Int
            // read returns -1 at end of stream, which ends the loop; n holds each chunk's byte
            // count.
            while (it.read(buf).also { n = it } >= 0) md.update(buf, 0, n)
        }
        // Each byte becomes two lowercase hex digits, the same form as the lowercased manifest
        // value.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
