/*
 * Maps a capability to a permission status and runs at most one system permission request at a
 * time. ensure checks the present state and then does one of three things: it answers at once,
 * joins the running request, or starts a new one after marking its permissions as asked. The
 * launcher callback re-queries and passes the status to every queued waiter. The asked flags
 * persist, so query can tell a first refusal from a blocked one. The launcher is registered in a
 * property initializer, so the coordinator must be built before the activity is started.
 */
package com.cylelio.im.permission

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

/**
 * 权限发起协调器。
 *
 * 系统弹窗从 Activity 发起：
 * - 有运行时权限的能力：RequestMultiplePermissions 系统弹窗。
 * - 无运行时权限的能力（如 PHOTOS_PICK）：直接 EFFECTIVE。
 *
 * 序列化两种情况：
 * 1. **同一能力并发**：只弹一次，后到的回调挂到同一结果。
 * 2. **跨能力**：同一时刻只允许一个发起中的弹窗；已有别的能力在请求时，
 *    不再调用 launcher，而是按当前真实状态直接返回。
 *
 * 结果在 launcher 回调里按单能力重新查询统一映射。
 */
class PermissionCoordinator(private val activity: ComponentActivity) {

    /**
     * Holds one asked flag per permission, set once that permission has been requested.
     */
    private val prefs = activity.getSharedPreferences("ms_perm", Context.MODE_PRIVATE)
    private val waiters = mutableListOf<(PermissionStatus) -> Unit>()
    /**
     * Non-null only between launch and the launcher callback.
     */
    private var inFlightCap: Capability? = null

    /** 请求 Android RUNTIME 权限。 */
    private val requestLauncher: ActivityResultLauncher<Array<String>> =
        activity.registerForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) { _ ->
            val cap = inFlightCap
            // The grant map is ignored. The status comes from query on the in-flight capability,
            // or is NEED_ASK if none was set.
            inFlightCap = null
            // Waiters are copied and cleared before any of them runs. A callback that calls ensure
            // again therefore starts a new request rather than having its waiter cleared.
            val results = waiters.toList()
            waiters.clear()
            val status = cap?.let { query(it) } ?: PermissionStatus.NEED_ASK
            results.forEach { it(status) }
        }

    /** 同步查询能力状态（不弹窗）。 */
    fun query(cap: Capability): PermissionStatus {
        val perms = cap.runtimePermissions()
        if (perms.isEmpty()) return PermissionStatus.EFFECTIVE
        for (p in perms) {
            if (ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED) {
                continue
            }
            // 该能力下任一权限未授予，判定状态
            val everAsked = perms.any { prefs.getBoolean(askedKey(it), false) }
            // 可显示说明时仍可请求；否则曾请求过即视为被阻止
            return when {
                // Example: a permission never requested gives NEED_ASK. After one denial the
                // rationale is shown, so it is still NEED_ASK. After a denial with no rationale
                // and the asked flag set, it is BLOCKED.
                perms.any { activity.shouldShowRequestPermissionRationale(it) } ->
                    PermissionStatus.NEED_ASK
                everAsked -> PermissionStatus.BLOCKED
                else -> PermissionStatus.NEED_ASK
            }
        }
        return PermissionStatus.EFFECTIVE
    }

    /**
     * 确保能力有效（需要系统权限时）。
     * 同一能力已在请求中 → 挂到现有结果；别的能力在请求中 → 直接返回当前真实状态。
     */
    fun ensure(cap: Capability, onResult: (PermissionStatus) -> Unit) {
        val perms = cap.runtimePermissions()
        if (perms.isEmpty()) { onResult(PermissionStatus.EFFECTIVE); return }
        val cur = query(cap)
        when (cur) {
            PermissionStatus.EFFECTIVE -> onResult(PermissionStatus.EFFECTIVE)
            PermissionStatus.BLOCKED -> onResult(PermissionStatus.BLOCKED)
            else -> {
                val flight = inFlightCap
                when {
                    flight == cap -> {
                        // 同一能力重入：挂到同一个结果，避免重复弹窗
                        waiters += onResult
                    }
                    // No dialog opens here; the caller gets the present status from query.
                    flight != null -> {
                        // 跨能力：已有别的能力在请求，不再调用 launcher，按当前真实状态返回。
                        onResult(query(cap))
                    }
                    else -> {
                        inFlightCap = cap
                        waiters += onResult
                        // The flags are written before launching, so a later query can classify a
                        // denial as BLOCKED.
                        perms.forEach { prefs.edit().putBoolean(askedKey(it), true).apply() }
                        requestLauncher.launch(perms)
                    }
                }
            }
        }
    }

    /** 被阻止时，引导用户去系统设置手动开启。 */
    fun openSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.fromParts("package", activity.packageName, null)
        }
        activity.startActivity(intent)
    }

    private fun askedKey(permission: String) = "asked_$permission"
}
