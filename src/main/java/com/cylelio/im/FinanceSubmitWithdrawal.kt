/*
 * Builds a withdrawal request that targets either a bank card or a payout QR image, tags it with a
 * fresh request id, and submits it through finance.
 */
package com.cylelio.im

import org.json.JSONObject

internal suspend fun MainActivity.NativeBridge.financeSubmitWithdrawal(
    activity: MainActivity,
    payoutMethod: String,
    bankCardId: String,
    payoutQrMediaId: String,
    amountCentsRaw: String,
    paymentPassword: String,
): String {
    // Only the target matching the payout method is sent; the other one is null.
    val isBank = payoutMethod.equals("BANK", ignoreCase = true)
    // "bank" in any letter case selects the card, and any other method, including an empty one,
    // selects the QR id; an empty chosen id is also sent as null.
    val request = JSONObject()
        .put("requestId", activity.nextRequestId())
        .put("payoutMethod", payoutMethod)
        .put("bankCardId", if (isBank && bankCardId.isNotEmpty()) bankCardId else JSONObject.NULL)
        .put("payoutQrMediaId", if (!isBank && payoutQrMediaId.isNotEmpty()) payoutQrMediaId else JSONObject.NULL)
        .put("amountCents", amountCentsRaw.toLong())
        .put("paymentPassword", paymentPassword)
    return okData(activity.finance.submitWithdrawal(request))
}
