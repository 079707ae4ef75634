/*
 * Reads go to the volatile current field. save, updateUserInfo and clear change that field before
 * queuing an asynchronous apply, so callers see the new state before the disk write finishes. On
 * restart, a stored access token is the only sign of a login. The device id is written once and is
 * kept by clear.
 */
package com.cylelio.im.net

import android.content.Context
import android.content.SharedPreferences

/**
 * 会话存储：持有登录态与设备标识 devId。
 *
 * 使用 SharedPreferences 存储基础会话信息
 *（token / refresh / 用户信息 JSON）与稳定的 devId；`current` 为内存态 [LoginInfo]。
 * 提供 `get(Context)` 单例，线程安全（双重检查锁定）。
 */
class Session private constructor(context: Context) {

    /**
     * Declared before current, because current's initializer calls load, which reads these
     * preferences during construction.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences("ms_session", Context.MODE_PRIVATE)

    /** 当前会话；未登录为 null。 */
    @Volatile
    var current: LoginInfo? = load()
        private set

    /** 本安装内稳定的设备标识。 */
    val devId: Long

    init {
        // A stored 0 counts as absent, so a missing or zero value leads to generating a new id.
        val existing = prefs.getLong(KEY_DEV_ID, 0L)
        // On first run the id comes from System.nanoTime, masked so it is never negative, and is
        // saved. Later runs read the saved value back.
        devId = if (existing != 0L) {
            existing
        } else {
            // 生成稳定 devId 并持久化。
            val generated = System.nanoTime() and 0x7FFFFFFFFFFFFFL
            prefs.edit().putLong(KEY_DEV_ID, generated).apply()
            generated
        }
    }

    private fun load(): LoginInfo? {
        // With no access token, no session is restored. A missing refresh token or user JSON
        // defaults to an empty string.
        val access = prefs.getString(KEY_ACCESS, null) ?: return null
        return LoginInfo(
            accessToken = access,
            refreshToken = prefs.getString(KEY_REFRESH, "") ?: "",
            userInfoJson = prefs.getString(KEY_USER, "") ?: ""
        )
    }

    /** 保存登录态。 */
    fun save(info: LoginInfo) {
        current = info
        prefs.edit()
            .putString(KEY_ACCESS, info.accessToken)
            .putString(KEY_REFRESH, info.refreshToken)
            .putString(KEY_USER, info.userInfoJson)
            .apply()
    }

    /** 仅更新用户信息 JSON；未登录时忽略。 */
    fun updateUserInfo(userInfoJson: String) {
        val cur = current ?: return
        current = cur.copy(userInfoJson = userInfoJson)
        prefs.edit().putString(KEY_USER, userInfoJson).apply()
    }

    /** 清除登录态。 */
    fun clear() {
        current = null
        // Removes the login fields only; devId stays stable for the install.
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).remove(KEY_USER).apply()
    }

    /** 当前 accessToken；未登录为 null。 */
    val accessToken: String?
        get() = current?.accessToken

    /** 是否已登录。 */
    fun isLoggedIn(): Boolean = current != null

    companion object {
        private const val KEY_ACCESS = "accessToken"
        private const val KEY_REFRESH = "refreshToken"
        private const val KEY_USER = "userInfo"
        private const val KEY_DEV_ID = "devId"

        @Volatile
        private var INSTANCE: Session? = null

        /** 单例获取（使用 Application Context）。 */
        fun get(context: Context): Session {
            // The second null check inside the lock stops two threads that both saw null from each
            // building a Session.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Session(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
