/*
 * Answers a video-pick request with the chosen URI as JSON, or an empty string when nothing was
 * picked.
 */
package com.cylelio.im

import android.net.Uri
import org.json.JSONObject

class VideoPickCallback(
    private val activity: MainActivity,
    private val requestId: String
) : (Uri?) -> Unit {
    override fun invoke(uri: Uri?) {
        val s = uri?.toString().orEmpty()
        activity.resolve(requestId, """{"uri":${JSONObject.quote(s)}}""")
    }
}
