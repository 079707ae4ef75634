package com.cylelio.im

/**
 * Page and pageSize are forwarded without checks; a null status is sent as no filter.
 */
internal suspend fun financeWithdrawals(bridge: MainActivity.NativeBridge, activity: MainActivity, page: Int, pageSize: Int, status: String?): String =
    bridge.okData(activity.finance.withdrawals(page, pageSize, status.orEmpty()))
