/*
 * Returns the finance layer's payment password status wrapped by the bridge's okData.
 */
package com.cylelio.im

internal class FinancePaymentPasswordStatusRequest(
    private val bridge: MainActivity.NativeBridge,
    private val activity: MainActivity,
) {
    suspend operator fun invoke(): String = bridge.okData(activity.finance.paymentPasswordStatus())
}
