/*
 * Wraps ApiClient for real-name verification: reading your own status, uploading each ID card side
 * as multipart, and submitting the name, ID number and front and back media ids. When a call
 * returns no object data, the read and submit calls return a default status instead of throwing.
 */
package com.cylelio.im.net

import java.io.File
import org.json.JSONObject

/** 实名认证 API。 */
class RealnameApi(private val api: ApiClient) {

    /** GET /realname-auth/self → { status, ... };无数据时视为 NOT_SUBMITTED。 */
    suspend fun getSelf(): JSONObject =
        api.getData("/realname-auth/self") as? JSONObject ?: JSONObject().put("status", "NOT_SUBMITTED")

    /** multipart 上传单面证件照。端点前缀 /realname-auth/media。 */
    suspend fun uploadMedia(side: String, file: File, fileName: String, contentType: String, requestId: String): JSONObject =
        api.postMultipart("/realname-auth/media/$side", file, "file", fileName, contentType,
            mapOf("requestId" to requestId)) as? JSONObject
            ?: throw ApiException(-1, "上传结果缺少凭证")

    /** POST /realname-auth 提交申请;无数据时视为 PENDING。 */
    suspend fun submit(requestId: String, realName: String, idCardNumber: String, frontMediaId: String, backMediaId: String): JSONObject {
        // All five fields go into one flat JSON body exactly as given, with no trimming or format
        // check.
        val body = JSONObject()
            .put("requestId", requestId).put("realName", realName).put("idCardNumber", idCardNumber)
            .put("frontMediaId", frontMediaId).put("backMediaId", backMediaId)
        return api.postData("/realname-auth", body) as? JSONObject ?: JSONObject().put("status", "PENDING")
    }
}
