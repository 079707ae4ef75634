/*
 * Returns the finance service's recharge channels, wrapped by okData for the bridge.
 */
package com.cylelio.im

private suspend fun MainActivity.NativeBridge.financeRechargeChannels(activity: MainActivity): String {
    return okData(activity.finance.rechargeChannels())
}
