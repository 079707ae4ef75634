/*
 * Wraps the login, self-profile, registration and system-config endpoints of ApiClient and keeps
 * Session in step with them. login saves the tokens before calling loadSelf, which returns null
 * unless the session reports a logged-in user, so that order matters. loadSystemConfig also passes
 * any route-discovery block on to AppEndpoints, which may switch the live server URLs.
 */
package com.cylelio.im.net

import android.os.Build
import org.json.JSONObject

class AuthService(private val api: ApiClient, private val session: Session) {

    /** 设备 ID：ms- 前缀加会话的 devId。 */
    private fun deviceId(): String = "ms-${session.devId}"

    /**
     * 机型标识："厂商 型号 Android 版本"，登录时随请求上送。
     */
    private fun deviceModel(): String {
        val raw = listOf(Build.MANUFACTURER, Build.MODEL, "Android ${Build.VERSION.RELEASE}")
            .filter { it.isNotBlank() }
            .joinToString(" ")
        // 去掉非法字符后截断到 128 字符。
        return raw.replace(Regex("[^A-Za-z0-9 ._-]"), "").trim().take(128)
    }

    /**
     * POST /login → data {accessToken, refreshToken, …}。
     * 成功：写入会话，然后调 GET /user/self 取完整 userInfo；取不到时返回登录结果本身。
     */
    suspend fun login(userName: String, password: String): LoginInfo {
        val body = JSONObject().put("userName", userName).put("password", password).put("terminal", 1)
            .put("deviceId", deviceId()).put("deviceModel", deviceModel())
        // If data is missing or is not an object, the cast gives null and a code -1 error is
        // thrown.
        val data = api.postData("/login", body, false) as? JSONObject
            ?: throw ApiException(-1, "登录响应格式异常")
        val login = LoginInfo(
            accessToken = data.optString("accessToken"),
            refreshToken = data.optString("refreshToken"),
            userInfoJson = data.toString(),
        )
        if (login.accessToken.isEmpty()) throw ApiException(-1, "登录未返回令牌")
        session.save(login)
        // Errors in loadSelf are swallowed, so a profile fetch that fails still lets login succeed
        // with the token-only result.
        return loadSelf() ?: login
    }

    /**
     * GET /user/self → data = 完整用户信息，合并进会话并返回当前会话。
     * 未登录、响应格式不符或失败时返回 null。
     */
    suspend fun loadSelf(): LoginInfo? {
        if (!session.isLoggedIn()) return null
        return try {
            val data = api.getData("/user/self") as? JSONObject ?: return null
            session.updateUserInfo(data.toString())
            session.current
        } catch (_: Exception) {
            null
        }
    }

    /** POST /register → {ok:true}。 */
    suspend fun register(userName: String, nickName: String, password: String, inviteCode: String): String {
        val body = JSONObject()
            .put("userName", userName)
            .put("nickName", nickName)
            .put("password", password)
            .put("inviteCode", inviteCode)
        api.postData("/register", body, false)
        // The server reply is discarded; this fixed string is returned whenever postData returns
        // normally.
        return """{"ok":true}"""
    }

    /** 登出：清本地会话。 */
    fun logout() = session.clear()

    /**
     * GET /system/config → 返回原始 data；其中的 routeDiscovery {policyVersion, routes[]}
     * 会顺带应用到 [AppEndpoints]。响应格式不符时返回 null。
     */
    suspend fun loadSystemConfig(): JSONObject? {
        val data = api.getData("/system/config", false) as? JSONObject ?: return null
        // 顺带应用 routeDiscovery。
        data.optJSONObject("routeDiscovery")?.let { rd ->
            AppEndpoints.applyRouteDiscovery(rd.optLong("policyVersion", 0), rd.optJSONArray("routes"))
        }
        return data
    }
}
