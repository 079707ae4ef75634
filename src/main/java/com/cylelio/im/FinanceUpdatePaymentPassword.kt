/*
 * Builds a payment-password change request with a fresh request id and submits it through finance.
 */
package com.cylelio.im

import org.json.JSONObject

internal suspend fun MainActivity.NativeBridge.financeUpdatePaymentPassword(
    activity: MainActivity,
    currentAccountPassword: String,
    newPaymentPassword: String,
): String {
    // Both passwords are sent exactly as given, with no empty-string check here.
    val request = JSONObject()
        .put("requestId", activity.nextRequestId())
        .put("currentAccountPassword", currentAccountPassword)
        .put("newPaymentPassword", newPaymentPassword)
    return okData(activity.finance.updatePaymentPassword(request))
}
