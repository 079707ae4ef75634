/*
 * Answers a photo-pick request with the number of chosen URIs and the first one.
 */
package com.cylelio.im

import android.net.Uri
import org.json.JSONObject

class PhotoPickCallback(
    private val activity: MainActivity,
    private val requestId: String
) : (List<Uri>) -> Unit {
    override fun invoke(uris: List<Uri>) {
        // An empty selection gives count 0 and an empty string for first.
        val first = uris.firstOrNull()?.toString().orEmpty()
        activity.resolve(requestId, """{"count":${uris.size},"first":${JSONObject.quote(first)}}""")
    }
}
