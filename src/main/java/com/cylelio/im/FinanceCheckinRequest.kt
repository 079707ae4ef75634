/*
 * Runs the finance check-in and returns its result wrapped by okData.
 */
package com.cylelio.im

internal class FinanceCheckinRequest(
    private val bridge: MainActivity.NativeBridge,
    private val activity: MainActivity,
) {
    suspend operator fun invoke(): String = bridge.okData(activity.finance.checkin())
}
