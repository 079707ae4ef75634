/*
 * Fetches one ledger page, passing page and pageSize through unchecked, and returns the
 * okData-wrapped result.
 */
package com.cylelio.im

internal class FinanceLedgerRequest(
    private val bridge: MainActivity.NativeBridge,
    private val activity: MainActivity,
    private val page: Int,
    private val pageSize: Int,
) {
    suspend operator fun invoke(): String = bridge.okData(activity.finance.ledger(page, pageSize))
}
