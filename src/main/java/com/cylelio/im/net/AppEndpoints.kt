/*
 * Holds the API and WebSocket base URLs in use and a list of candidate routes, and switches both
 * URLs together as one pair. applyRouteDiscovery replaces the list with server-supplied routes
 * sorted by priority and selects the first one. advanceRoute steps through that list in a cycle.
 * Both methods are synchronized and set the URLs through select, and the volatile fields let
 * readers on other threads see the newest values. fileBaseUrl never changes here; resolveFileUrl
 * uses it to turn relative file paths into full URLs.
 */
package com.cylelio.im.net

import org.json.JSONArray
import org.json.JSONObject

/**
 * 当前生效的服务端地址 + 路由发现。
 *
 * - apiBaseUrl / wsUrl 可由服务端下发的 routeDiscovery 覆盖，按 priority 升序排列，取第一条生效。
 * - advanceRoute 按顺序切换到下一条线路，API/WS 成对切换。
 */
object AppEndpoints {
    @Volatile var apiBaseUrl: String = "https://im.alpha.example/api"
        private set
    @Volatile var wsUrl: String = "wss://im.alpha.example/im"
        private set
    @Volatile var fileBaseUrl: String = "https://files.alpha.example"
        private set

    @Volatile var policyVersion: Long = 0
        private set

    data class Route(val name: String, val apiBaseUrl: String, val wsUrl: String, val priority: Int)

    private val builtinRoutes = listOf(
        Route("seed-cc",   "https://im.alpha.example/api", "wss://im.alpha.example/im",        1),
        Route("seed-com",  "https://im.beta.example/api", "wss://im.beta.example/im",     2),
        Route("seed-cc3",  "https://im.gamma.example/api", "wss://im.gamma.example/im",     3),
        Route("seed-edge", "https://edge.beta.example:8443/api", "wss://edge.beta.example:8443/im", 4),
    )

    @Volatile private var routes: List<Route> = builtinRoutes

    @Volatile private var currentIndex: Int = 0

    /** 应用一次 routeDiscovery。版本号 ≥1 且低于当前版本时忽略；无有效线路时不变。
     *
     * 应用后 currentIndex 归零，切到排序后的第一条线路。
     */
    @Synchronized
    fun applyRouteDiscovery(policyVersion: Long, routesJson: JSONArray?) {
        if (routesJson == null || routesJson.length() == 0) return
        // A version of 0 skips this check. With a stored version of 5, an incoming 3 is ignored, 5
        // is applied again, and 0 is applied and resets the stored version to 0.
        if (policyVersion >= 1 && policyVersion < this.policyVersion) return
        val parsed = ArrayList<Route>()
        for (i in 0 until routesJson.length()) {
            val obj = routesJson.optJSONObject(i) ?: continue
            val apiUrl = obj.optString("apiUrl").trim()
            val wsUrl = obj.optString("websocketUrl").trim()
            // A route is kept only if it offers both an https API URL and a wss socket URL; other
            // routes are dropped without notice.
            if (!apiUrl.startsWith("https://") || !wsUrl.startsWith("wss://")) continue
            val apiBase = if (apiUrl.endsWith("/api")) apiUrl else "$apiUrl/api"
            // The default name uses the index in the original array, so skipped entries leave gaps
            // in the numbering; a route with no priority gets 100 and sorts after routes with
            // lower values.
            parsed.add(Route(
                name = obj.optString("name", "route$i"),
                apiBaseUrl = apiBase,
                wsUrl = wsUrl,
                priority = obj.optInt("priority", 100),
            ))
        }
        if (parsed.isEmpty()) return

        // sortedBy is stable, so routes with equal priority keep the order the server sent them
        // in.
        val sorted = parsed.sortedBy { it.priority }
        routes = sorted
        currentIndex = 0
        this.policyVersion = policyVersion
        select(sorted[0])
    }

    /** 沿 priority 升序切到下一条线路，到尾后回到首条。仅一条线时返回 false。 */
    @Synchronized
    fun advanceRoute(): Boolean {
        if (routes.size < 2) return false
        // This wraps around: with 3 routes, index 2 moves to 0.
        currentIndex = (currentIndex + 1) % routes.size
        select(routes[currentIndex])
        return true
    }

    private fun select(r: Route) {
        apiBaseUrl = r.apiBaseUrl
        wsUrl = r.wsUrl
        // fileBaseUrl 不随线路切换。
    }

    /**
     * 把用户信息里的头像字段（headImage / headImageThumb）的相对路径补成完整 URL。
     * 解析失败时原样返回。
     */
    fun resolveUserInfoAvatars(userInfoJson: String): String = try {
        val obj = JSONObject(userInfoJson)
        if (obj.has("headImage")) obj.put("headImage", resolveFileUrl(obj.optString("headImage")))
        if (obj.has("headImageThumb")) obj.put("headImageThumb", resolveFileUrl(obj.optString("headImageThumb")))
        obj.toString()
    } catch (_: Exception) {
        userInfoJson
    }

    /** 把相对路径的文件引用补成完整 URL；已是 http/https/blob/data 开头的原样返回，空值返回空串。 */
    fun resolveFileUrl(value: String?): String {
        if (value.isNullOrEmpty()) return ""
        val v = value.trim()
        if (v.startsWith("http://") || v.startsWith("https://") || v.startsWith("blob:") || v.startsWith("data:")) return v
        // Leading slashes are stripped so the join has one slash: "/a/b.png" becomes
        // "$fileBaseUrl/a/b.png".
        return "$fileBaseUrl/${v.trimStart('/')}"
    }
}
