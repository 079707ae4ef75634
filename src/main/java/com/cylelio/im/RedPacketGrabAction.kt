/*
 * Claims the red packet with the given id and wraps the result with bridge.okData.
 */
package com.cylelio.im

/** 领取红包 */
class RedPacketGrabAction(
    private val bridge: MainActivity.NativeBridge,
    private val activity: MainActivity,
    private val id: String
) {
    suspend operator fun invoke(): String {
        return bridge.okData(activity.redPacket.grab(id))
    }
}
