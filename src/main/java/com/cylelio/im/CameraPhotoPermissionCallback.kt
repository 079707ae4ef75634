/*
 * Handles the answer to a camera permission request by taking one photo and sending it to the
 * conversation given by targetType and targetId. On grant it creates a temporary JPEG in the cache
 * directory and exposes it through a FileProvider content URI. It stores a completion callback on
 * the activity and then launches the picture capture with that URI. The callback uploads the file
 * with chat.sendImage on netScope and passes the JSON result to activity.resolve under requestId.
 */
package com.cylelio.im

import androidx.core.content.FileProvider
import com.cylelio.im.permission.PermissionStatus
import java.io.File
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * 相机权限回调：授权后拍照，并把照片发送到 targetType/targetId 指定的会话。
 */
internal class CameraPhotoPermissionCallback(
    private val activity: MainActivity,
    private val requestId: String,
    private val targetType: Int,
    private val targetId: String,
) : (PermissionStatus) -> Unit {
    override fun invoke(st: PermissionStatus) {
        // A denial stops here and resolves with reason "perm" and the permission status's enum
        // name.
        if (!st.granted) { activity.resolve(requestId, "{\"ok\":false,\"reason\":\"perm\",\"status\":\"${st.name}\"}"); return }
        try {
            // 临时文件通过 FileProvider 交给相机应用写入
            val f = File.createTempFile("cap_", ".jpg", activity.cacheDir)
            val uri = FileProvider.getUriForFile(activity, "com.cylelio.im.fileprovider", f)
            // When the result is false or the file is still empty, this is treated as a user
            // cancellation, so it resolves with ok true and canceled true rather than an error.
            activity.captureCallback = { ok ->
                if (ok && f.length() > 0) {
                    // 在 netScope 中上传，完成后删除临时文件
                    activity.netScope.launch {
                        try {
                            // A non-numeric targetId makes toLong throw, which the catch below
                            // reports as a failure message.
                            val res = activity.chat.sendImage(
                                targetType, targetId.toLong(), f,
                                "cap_${System.currentTimeMillis()}.jpg", "image/jpeg")
                            activity.resolve(requestId, res)
                        } catch (e: Exception) {
                            activity.resolve(requestId, "{\"ok\":false,\"message\":" +
                                JSONObject.quote(e.message ?: "拍摄发送失败") + "}")
                        } finally {
                            // The temporary file is deleted whether the upload returned or threw.
                            f.delete()
                        }
                    }
                } else {
                    f.delete()
                    activity.resolve(requestId, "{\"ok\":true,\"canceled\":true}")
                }
            }
            activity.takePicture.launch(uri)
        } catch (e: Exception) {
            // Covers failures in file creation, URI building and launch, and falls back to fixed
            // text when the exception has no message.
            activity.resolve(requestId, "{\"ok\":false,\"message\":" +
                JSONObject.quote(e.message ?: "启动相机失败") + "}")
        }
    }
}
