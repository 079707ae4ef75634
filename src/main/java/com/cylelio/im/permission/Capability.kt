package com.cylelio.im.permission

import android.Manifest
import android.os.Build

/**
 * 权限能力抽象。
 *
 * - CAMERA：相机
 * - MICROPHONE：麦克风
 * - PHOTOS_PICK：选图/选视频，无需运行时权限
 * - NOTIFICATIONS：系统通知（Android 13+ 才需 POST_NOTIFICATIONS）
 */
enum class Capability(val key: String) {
    /**
     * Keys equal the constant names, so from(name) finds them. An unknown key gives null.
     */
    CAMERA("CAMERA"),
    MICROPHONE("MICROPHONE"),
    PHOTOS_PICK("PHOTOS_PICK"),
    NOTIFICATIONS("NOTIFICATIONS");

    /** 该能力需要请求的 Android RUNTIME 权限清单（空数组 = 无需静态权限） */
    fun runtimePermissions(): Array<String> = when (this) {
        CAMERA -> arrayOf(Manifest.permission.CAMERA)
        MICROPHONE -> arrayOf(Manifest.permission.RECORD_AUDIO)
        // 选图无需读相册权限
        PHOTOS_PICK -> emptyArray()
        // Below API 33 this list is empty, so ensure reports EFFECTIVE without a dialog.
        NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            arrayOf(Manifest.permission.POST_NOTIFICATIONS) else emptyArray()
    }

    companion object {
        /** 按 key 查回能力，未知 key 返回 null */
        fun from(key: String): Capability? = entries.firstOrNull { it.key == key }
    }
}
