/*
 * Loads system config through activity.auth and resolves requestId with it; a null config becomes
 * JSON null, and exceptions yield ok false.
 */
package com.cylelio.im

import org.json.JSONObject

class SystemConfigTask(private val activity: MainActivity, private val requestId: String) {
    suspend operator fun invoke() {
        try {
            val cfg = activity.auth.loadSystemConfig()
            activity.resolve(requestId, """{"ok":true,"config":${cfg?.toString() ?: "null"}}""")
        } catch (e: Exception) {
            activity.resolve(requestId, """{"ok":false,"message":${JSONObject.quote(e.message ?: "加载失败")}}""")
        }
    }

}
