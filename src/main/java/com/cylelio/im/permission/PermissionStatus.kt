package com.cylelio.im.permission

/**
 * 统一权限状态。
 */
enum class PermissionStatus {
    /** 有效（已授权 / 无需授权） */
    EFFECTIVE,
    /** 需要请求（未授权且可再次请求） */
    NEED_ASK,
    /** 受限（预留） */
    LIMITED,
    /** 已拒绝且被阻止（需前往系统设置手动开启） */
    BLOCKED,
    /** 不支持的能力 */
    UNAVAILABLE;

    /** 有效或受限都视为可用 */
    val granted: Boolean
        get() = this == EFFECTIVE || this == LIMITED
}
