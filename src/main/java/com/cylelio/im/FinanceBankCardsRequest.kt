/*
 * Returns the finance layer's bank card list wrapped by the bridge's okData.
 */
package com.cylelio.im

internal class FinanceBankCardsRequest(
    private val bridge: MainActivity.NativeBridge,
    private val activity: MainActivity,
) {
    suspend operator fun invoke(): String = bridge.okData(activity.finance.bankCards())
}
