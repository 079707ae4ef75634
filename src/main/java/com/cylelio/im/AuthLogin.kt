/*
 * Logs in through auth and replies to the request named by requestId with JSON; success starts
 * ImConnectionService and checks keep-alive permissions first, failures reply with ok false.
 */
package com.cylelio.im

import com.cylelio.im.net.ApiException
import com.cylelio.im.net.AppEndpoints
import com.cylelio.im.service.ImConnectionService
import org.json.JSONObject

internal suspend fun MainActivity.authLogin(userName: String, pwd: String, requestId: String) {
    try {
        val info = auth.login(userName, pwd)
        // 头像路径补全为完整 URL 后再返回 userInfo
        val resolved = if (info.userInfoJson.isNotEmpty()) AppEndpoints.resolveUserInfoAvatars(info.userInfoJson) else "null"
        ImConnectionService.start(this)
        ensureKeepAlivePermissions()
        resolve(requestId, """{"ok":true,"userInfo":$resolved}""")
    } catch (e: ApiException) {
        resolve(requestId, """{"ok":false,"code":${e.code},"message":${JSONObject.quote(e.message)}}""")
    } catch (e: Exception) {
        resolve(requestId, """{"ok":false,"code":-1,"message":${JSONObject.quote(e.message ?: "登录失败")}}""")
    }
}
