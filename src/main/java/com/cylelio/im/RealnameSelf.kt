/*
 * Loads the caller's own real-name record and answers the request with JSON that embeds that
 * record as is under self.
 */
package com.cylelio.im

import com.cylelio.im.net.ApiException
import org.json.JSONObject

// 用 getSelf 兼做能力探测：404/501 → 视为本服务不可用。

internal suspend fun MainActivity.realnameSelf(requestId: String) {
    try {
        val self = realname.getSelf()
        resolve(requestId, """{"ok":true,"serviceAvailable":true,"self":$self}""")
    } catch (e: ApiException) {
        if (e.code == 404 || e.code == 501) {
            resolve(requestId, """{"ok":true,"serviceAvailable":false}""")
        } else {
            resolve(requestId, """{"ok":false,"message":${JSONObject.quote(e.message)}}""")
        }
    } catch (e: Exception) {
        // Other failures use their own message, or a default text when that message is null.
        resolve(requestId, """{"ok":false,"message":${JSONObject.quote(e.message ?: "加载失败")}}""")
    }
}
