/*
 * Registers an account and passes the server result straight back to the request named by
 * requestId.
 */
package com.cylelio.im

import com.cylelio.im.net.ApiException
import org.json.JSONObject

internal suspend fun MainActivity.authRegister(
    requestId: String,
    account: String,
    nickname: String,
    pwd: String,
    inviteCode: String,
) {
    try {
        val result = auth.register(account, nickname, pwd, inviteCode)
        resolve(requestId, result)
    } catch (e: ApiException) {
        // ApiException keeps its own code; any other failure gets code -1 and a default message.
        resolve(requestId, """{"ok":false,"code":${e.code},"message":${JSONObject.quote(e.message)}}""")
    } catch (e: Exception) {
        resolve(requestId, """{"ok":false,"code":-1,"message":${JSONObject.quote(e.message ?: "注册失败")}}""")
    }
}
