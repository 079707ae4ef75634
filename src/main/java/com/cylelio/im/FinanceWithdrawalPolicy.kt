/*
 * Fetches the withdrawal policy from activity.finance and returns it wrapped by bridge.okData.
 */
package com.cylelio.im

internal suspend fun financeWithdrawalPolicy(bridge: MainActivity.NativeBridge, activity: MainActivity): String =
    bridge.okData(activity.finance.withdrawalPolicy())
