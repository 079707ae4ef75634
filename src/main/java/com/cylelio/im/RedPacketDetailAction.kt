/*
 * Fetches one red packet's details by id and wraps them with bridge.okData.
 */
package com.cylelio.im

/** 红包详情 */
class RedPacketDetailAction(
    private val bridge: MainActivity.NativeBridge,
    private val activity: MainActivity,
    private val id: String
) {
    suspend operator fun invoke(): String {
        return bridge.okData(activity.redPacket.detail(id))
    }
}
