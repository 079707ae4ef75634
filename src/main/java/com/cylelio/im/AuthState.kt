/*
 * Reports whether a session exists for the request named by requestId, with userInfo as JSON or
 * null.
 */
package com.cylelio.im

import com.cylelio.im.net.AppEndpoints

internal suspend fun MainActivity.authState(requestId: String) {
    // 先尝试拉取自身资料，失败不影响返回登录态
    try {
        auth.loadSelf()
    } catch (e: Exception) {
    }
    val cur = session.current
    val info = if (cur == null) "null" else {
        // 头像路径补全为完整 URL 后再返回
        if (cur.userInfoJson.isNotEmpty()) AppEndpoints.resolveUserInfoAvatars(cur.userInfoJson) else "null"
    }
    // loggedIn depends only on session.current, read after the refresh attempt.
    resolve(requestId, """{"loggedIn":${cur != null},"userInfo":$info}""")
}
