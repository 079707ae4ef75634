/*
 * Runs block on netScope and resolves requestId with its JSON, or with an error object if it
 * throws.
 */
package com.cylelio.im

import kotlinx.coroutines.launch

import org.json.JSONObject

internal fun MainActivity.launchJson(
    requestId: String,
    errMsg: String,
    block: suspend () -> String
) {
    netScope.launch {
        try { resolve(requestId, block()) }
        catch (e: Exception) {
            // errMsg is used when the exception has no message.
            resolve(requestId, "{\"ok\":false,\"message\":" +
                JSONObject.quote(e.message ?: errMsg) + "}")
        }
    }
}
