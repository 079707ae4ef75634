/*
 * Deletes the card by id under a newly generated request id and returns the okData-wrapped result.
 */
package com.cylelio.im

internal class FinanceDeleteBankCardRequest(
    private val bridge: MainActivity.NativeBridge,
    private val activity: MainActivity,
    private val id: String,
) {
    suspend operator fun invoke(): String = bridge.okData(activity.finance.deleteBankCard(id, activity.nextRequestId()))
}
