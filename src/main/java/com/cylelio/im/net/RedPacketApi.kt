/*
 * Maps sending, grabbing and viewing a red packet to ApiClient calls and URL-encodes ids placed in
 * paths.
 */
package com.cylelio.im.net

import java.net.URLEncoder
import org.json.JSONObject

/** 红包 API。 */
class RedPacketApi(private val api: ApiClient) {
    suspend fun send(data: JSONObject): Any? = api.postData("/red-packet/send", data)
    suspend fun grab(id: String): Any? = api.postData("/red-packet/${enc(id)}/grab", JSONObject())
    suspend fun detail(id: String): Any? = api.getData("/red-packet/${enc(id)}")
    /**
     * Uses form encoding, so a space becomes +.
     */
    private fun enc(v: String) = URLEncoder.encode(v, "UTF-8")
}
