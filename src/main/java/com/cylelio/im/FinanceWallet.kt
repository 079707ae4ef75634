/*
 * Fetches the wallet from activity.finance and returns it wrapped by bridge.okData.
 */
package com.cylelio.im

internal suspend fun financeWallet(bridge: MainActivity.NativeBridge, activity: MainActivity): String =
    bridge.okData(activity.finance.wallet())
