/*
 * Sends a recorded audio file to a target through activity.chat and resolves requestId with the
 * chat result or an error JSON.
 */
package com.cylelio.im

import java.io.File

import org.json.JSONObject

class StopRecordTask(private val activity: MainActivity, private val requestId: String, private val targetType: Int, private val targetId: String, private val file: File, private val duration: Int) {
    suspend operator fun invoke() {
        try {
            val result = activity.chat.sendAudio(targetType, targetId.toLong(), file, duration)
            activity.resolve(requestId, result)
        } catch (e: Exception) {
            activity.resolve(requestId, """{"ok":false,"message":${JSONObject.quote(e.message ?: "语音发送失败")}}""")
        } finally {
            file.delete()
        }
    }

}
