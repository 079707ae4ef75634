/*
 * Fetches one page of recharges, filtered by status, from finance and wraps it with okData.
 */
package com.cylelio.im

private suspend fun MainActivity.NativeBridge.financeRecharges(
    activity: MainActivity,
    page: Int,
    pageSize: Int,
    status: String,
): String {
    return okData(activity.finance.recharges(page, pageSize, status))
}
