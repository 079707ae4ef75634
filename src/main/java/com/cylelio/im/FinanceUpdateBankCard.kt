/*
 * Updates a bank card by id, sending caller-supplied JSON fields.
 */
package com.cylelio.im

import org.json.JSONObject

internal suspend fun MainActivity.NativeBridge.financeUpdateBankCard(
    activity: MainActivity,
    id: String,
    dataJson: String,
): String {
    // Malformed dataJson throws JSONException, and any requestId already in it is overwritten.
    val body = JSONObject(dataJson)
        .put("requestId", activity.nextRequestId())
    return okData(activity.finance.updateBankCard(id, body))
}
