package com.cylelio.im.net

import java.io.File
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * OkHttp 客户端：
 * - auth 为 true 且有 token 时注入 accessToken 请求头（上传类接口有 token 即注入）；
 * - 解析 {code,message,data}，非 200 抛 [ApiException]；
 * - code == 401 时自动调 /refreshToken 刷新并重试一次，仍失败则抛需重新登录的 [ApiException]。
 */
class ApiClient(private val session: Session) {

    val jsonType = "application/json; charset=utf-8".toMediaType()
    val octetType = "application/octet-stream".toMediaType()

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .build()

    // 上传用的长超时客户端
    private val uploadHttp = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(420, TimeUnit.SECONDS)
        .writeTimeout(420, TimeUnit.SECONDS)
        .build()

    /** POST JSON，返回 data 字段。 */
    suspend fun postData(path: String, body: JSONObject?, auth: Boolean = true): Any? =
        request("POST", path, body, auth, false)

    suspend fun getData(path: String, auth: Boolean = true): Any? =
        request("GET", path, null, auth, false)

    /** PUT JSON，返回 data 字段。 */
    suspend fun putData(path: String, body: JSONObject?, auth: Boolean = true): Any? =
        request("PUT", path, body, auth, false)

    /** DELETE：body 为空走无 body 的 DELETE；有 body 也允许。 */
    suspend fun deleteData(path: String, body: JSONObject? = null, auth: Boolean = true): Any? =
        request("DELETE", path, body, auth, false)

    private suspend fun request(
        method: String, path: String, body: JSONObject?,
        auth: Boolean, isRetry: Boolean
    ): Any? = withContext(Dispatchers.IO) {
        // The path is appended with no separator, so it must carry its own leading slash.
        val url = AppEndpoints.apiBaseUrl + path
        val builder = Request.Builder().url(url)
        if (auth) session.accessToken?.let { builder.header("accessToken", it) }
        // Any method other than POST, PUT or DELETE is sent as GET. A null body for POST or PUT is
        // sent as "{}".
        when (method) {
            "POST" -> builder.post((body?.toString() ?: "{}").toRequestBody(jsonType))
            "PUT" -> builder.put((body?.toString() ?: "{}").toRequestBody(jsonType))
            "DELETE" -> if (body != null) builder.delete(body.toString().toRequestBody(jsonType))
            else builder.delete()
            else -> builder.get()
        }
        // The HTTP status is never checked, only the JSON code in the body. Any exception from the
        // call, such as a timeout or DNS failure, becomes an isNetwork error with code 0.
        val text = try {
            http.newCall(builder.build()).execute().use { it.body?.string() ?: "" }
        } catch (e: Exception) {
            throw ApiException(0, "网络连接失败", isNetwork = true)
        }
        // An empty or non-JSON body, including an HTML error page, ends up here as code -1.
        val json = try { JSONObject(text) } catch (e: Exception) { throw ApiException(-1, "响应解析失败") }
        // A body without "code" maps to -1 and falls through to the generic failure.
        val code = json.optInt("code", -1)
        if (code == 200) return@withContext json.opt("data")
        // Only the first 401 triggers a refresh. The retry passes isRetry = true, so a second 401
        // cannot refresh again and goes on to the isAuth error below.
        if (code == 401 && auth && !isRetry) {
            // token 过期：刷新后重试一次
            if (refreshToken()) return@withContext request(method, path, body, auth, true)
        }
        // This is reached when the refresh failed or the call was a retry. It is also reached for
        // calls with auth = false.
        if (code == 401) {
            throw ApiException(401, json.optString("message", "登录状态已失效"), isAuth = true)
        }
        throw ApiException(code, json.optString("message", "请求失败"))
    }

    /** 上传 JSON 报文。 */
    suspend fun uploadPostJson(path: String, body: JSONObject): Any? =
        execUpload { it.url(AppEndpoints.apiBaseUrl + path).post(body.toString().toRequestBody(jsonType)) }

    /** POST 上传二进制。 */
    suspend fun uploadPostBytes(path: String, bytes: ByteArray): Any? = execUpload {
        it.url(AppEndpoints.apiBaseUrl + path).post(bytes.toRequestBody(octetType))
    }

    /** PUT 上传二进制。 */
    suspend fun uploadPutBytes(path: String, bytes: ByteArray): Any? = execUpload {
        it.url(AppEndpoints.apiBaseUrl + path).put(bytes.toRequestBody(octetType))
    }

    /** multipart 上传（表单字段 + 文件）。 */
    suspend fun postMultipart(
        path: String, file: File, fileFieldName: String, fileName: String,
        contentType: String, form: Map<String, String>
    ): Any? = execUpload { b ->
        val mb = MultipartBody.Builder().setType(MultipartBody.FORM)
        // Form fields are added before the file part.
        for ((k, v) in form) mb.addFormDataPart(k, v)
        mb.addFormDataPart(fileFieldName, fileName, file.asRequestBody(contentType.toMediaType()))
        b.url(AppEndpoints.apiBaseUrl + path).post(mb.build())
    }

    /** 通用上传执行：有 token 时注入，解析外层响应。 */
    private suspend fun execUpload(build: (Request.Builder) -> Request.Builder): Any? =
        withContext(Dispatchers.IO) {
            val b = Request.Builder()
            // Uploads send the token whenever one exists. They never refresh on 401 and fail
            // straight to an isAuth error.
            session.accessToken?.let { b.header("accessToken", it) }
            val text = try {
                uploadHttp.newCall(build(b).build()).execute().use { it.body?.string() ?: "" }
            } catch (e: Exception) {
                throw ApiException(0, "网络连接失败", isNetwork = true)
            }
            val json = try { JSONObject(text) } catch (e: Exception) { throw ApiException(-1, "响应解析失败") }
            val code = json.optInt("code", -1)
            if (code == 200) return@withContext json.opt("data")
            if (code == 401) throw ApiException(401, json.optString("message", "登录状态已失效"), isAuth = true)
            throw ApiException(code, json.optString("message", "上传失败"))
        }

    /** 401 后用 refreshToken 刷新，成功则更新会话。 */
    private suspend fun refreshToken(): Boolean = withContext(Dispatchers.IO) {
        // Without a stored refresh token, no request is made and the refresh counts as failed.
        val refresh = session.current?.refreshToken.orEmpty()
        if (refresh.isEmpty()) return@withContext false
        val req = Request.Builder().url(AppEndpoints.apiBaseUrl + "/refreshToken")
            .put("{}".toRequestBody(jsonType))
            .header("refreshToken", refresh)
            .build()
        // This uses the short-timeout client and calls http directly rather than request(), so a
        // refresh can never recurse into another refresh.
        val text = try { http.newCall(req).execute().use { it.body?.string() ?: "" } }
        catch (e: Exception) { return@withContext false }
        return@withContext try {
            val json = JSONObject(text)
            // A missing code reads as 0 and counts as failure.
            if (json.optInt("code") != 200) return@withContext false
            val data = json.optJSONObject("data") ?: return@withContext false
            session.save(LoginInfo(data.optString("accessToken"), data.optString("refreshToken"), data.toString()))
            true
        } catch (e: Exception) { false }
    }
}
