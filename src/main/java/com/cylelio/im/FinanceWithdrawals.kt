package com.cylelio.im

/**
 * Page, pageSize and a possibly null status are forwarded without checks.
 */
internal suspend fun financeWithdrawals(bridge: MainActivity.NativeBridge, activity: MainActivity, page: Int, pageSize: Int, status: String?): String =
    bridge.okData(activity.finance.withdrawals(page, pageSize, status))
