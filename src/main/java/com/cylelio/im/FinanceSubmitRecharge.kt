/*
 * Builds a recharge request tagged with a fresh request id and submits it through finance.
 */
package com.cylelio.im

import org.json.JSONObject

internal suspend fun MainActivity.NativeBridge.financeSubmitRecharge(
    activity: MainActivity,
    amountCentsRaw: String,
    channelId: String,
    proofMediaId: String,
    remark: String,
): String {
    // toLong throws NumberFormatException on a non-integer amount such as "12.50", so nothing is
    // submitted in that case.
    val request = JSONObject()
        .put("requestId", activity.nextRequestId())
        .put("amountCents", amountCentsRaw.toLong())
        .put("channelId", channelId)
        .put("proofMediaId", proofMediaId)
        .put("remark", remark)
    return okData(activity.finance.submitRecharge(request))
}
