/*
 * Adds a freshly generated request id to the caller's card JSON, then creates the card.
 */
package com.cylelio.im

import org.json.JSONObject

internal class FinanceCreateBankCardRequest(
    private val bridge: MainActivity.NativeBridge,
    private val activity: MainActivity,
    private val dataJson: String,
) {
    suspend operator fun invoke(): String {
        // put overwrites any requestId the caller already supplied.
        val body = JSONObject(dataJson).put("requestId", activity.nextRequestId())
        return bridge.okData(activity.finance.createBankCard(body))
    }
}
