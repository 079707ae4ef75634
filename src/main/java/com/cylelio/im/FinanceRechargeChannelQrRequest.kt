/*
 * Fetches the recharge QR for channel id and returns it wrapped by okData.
 */
package com.cylelio.im

internal class FinanceRechargeChannelQrRequest(
    private val bridge: MainActivity.NativeBridge,
    private val activity: MainActivity,
    private val id: String,
) {
    suspend operator fun invoke(): String = bridge.okData(activity.finance.rechargeChannelQr(id))
}
