/*
 * Handles the camera permission answer for recording a video, then asks for microphone permission
 * before recording. Only when both are granted does it create a temporary MP4 in the cache
 * directory and expose it through a FileProvider URI. It stores videoCaptureCallback on the
 * activity and then launches captureVideo. The callback uploads the file with chat.sendVideo on
 * netScope and resolves requestId with the result. A denial of either permission resolves with
 * reason "perm" and that permission's status name.
 */
package com.cylelio.im

import androidx.core.content.FileProvider
import com.cylelio.im.permission.Capability
import com.cylelio.im.permission.PermissionStatus
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 相机权限回调：相机授权后再申请麦克风，两者都授权后录像并发送。
 */
internal class CameraVideoPermissionCallback(
    private val activity: MainActivity,
    private val requestId: String,
    private val targetType: Int,
    private val targetId: String,
) : (PermissionStatus) -> Unit {
    override fun invoke(camSt: PermissionStatus) {
        if (!camSt.granted) { activity.resolve(requestId, "{\"ok\":false,\"reason\":\"perm\",\"status\":\"${camSt.name}\"}"); return }
        // The microphone request is nested inside the camera result, so recording never starts
        // unless both checks pass in that order.
        activity.permissions.ensure(Capability.MICROPHONE) { micSt ->
            if (!micSt.granted) { activity.resolve(requestId, "{\"ok\":false,\"reason\":\"perm\",\"status\":\"${micSt.name}\"}"); return@ensure }
            try {
                // 临时文件通过 FileProvider 交给相机应用写入
                val f = File.createTempFile("cap_", ".mp4", activity.cacheDir)
                val uri = FileProvider.getUriForFile(activity, "com.cylelio.im.fileprovider", f)
                // A false result or an empty file is reported as a cancellation (ok true, canceled
                // true), not as an error, and the file is removed.
                activity.videoCaptureCallback = { ok ->
                    if (ok && f.length() > 0) {
                        // 在 netScope 中上传，完成后删除临时文件
                        activity.netScope.launch {
                            try {
                                // The upload name carries the current time in milliseconds, and a
                                // non-numeric targetId throws here and is reported by the catch.
                                val res = activity.chat.sendVideo(
                                    targetType, targetId.toLong(), f,
                                    "cap_${System.currentTimeMillis()}.mp4", "video/mp4")
                                activity.resolve(requestId, res)
                            } catch (e: Exception) {
                                activity.resolve(requestId, "{\"ok\":false,\"message\":" +
                                    JSONObject.quote(e.message ?: "录像发送失败") + "}")
                            } finally {
                                // Runs after success or failure, so the recording never outlives
                                // the upload attempt.
                                f.delete()
                            }
                        }
                    } else {
                        f.delete()
                        activity.resolve(requestId, "{\"ok\":true,\"canceled\":true}")
                    }
                }
                activity.captureVideo.launch(uri)
            } catch (e: Exception) {
                // Reports errors from creating the file, building the URI or launching the
                // recorder, using fixed text when the message is null.
                activity.resolve(requestId, "{\"ok\":false,\"message\":" +
                    JSONObject.quote(e.message ?: "启动录像失败") + "}")
            }
        }
    }
}
