/*
 * Handles a permission result by starting a WAV recording into a new temp file in the cache
 * directory. It stores the recorder, the file and the start time on the activity, then resolves
 * requestId with JSON.
 */
package com.cylelio.im

import com.cylelio.im.audio.WavRecorder
import com.cylelio.im.permission.PermissionStatus

import java.io.File

import org.json.JSONObject

class StartRecordCallback(private val activity: MainActivity, private val requestId: String) : (PermissionStatus) -> Unit {
    override fun invoke(st: PermissionStatus) {
        // A denied permission resolves with the status name and creates no file.
        if (!st.granted) {
            activity.resolve(requestId, """{"ok":false,"reason":"perm","status":"${st.name}"}""")
            return
        }
        var f: File? = null
        try {
            f = File.createTempFile("aud_", ".wav", activity.cacheDir)
            val rec = WavRecorder().apply {
                start(f)
            }
            activity.wavRecorder = rec
            activity.audioFile = f
            activity.audioStartAt = System.currentTimeMillis()
            activity.resolve(requestId, """{"ok":true}""")
        } catch (e: Exception) {
            activity.wavRecorder = null
            f?.delete()
            activity.audioFile = null
            activity.resolve(requestId, """{"ok":false,"message":${JSONObject.quote(e.message ?: "录音启动失败")}}""")
        }
    }

}
