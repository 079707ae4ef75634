/*
 * Creates a red packet from the caller's JSON. If the response carries a packetId, it also posts a
 * matching chat message. The creation response is returned.
 */
package com.cylelio.im

import org.json.JSONObject

/** 发红包 */
class RedPacketSendAction(
    private val dataJson: String,
    private val activity: MainActivity,
    private val bridge: MainActivity.NativeBridge
) {
    suspend operator fun invoke(): String {
        val o = JSONObject(dataJson)
        // A generated requestId is added only when the caller supplied none.
        if (!o.has("requestId")) o.put("requestId", activity.nextRequestId())
        val resp = activity.redPacket.send(o)
        val respObj = resp as? JSONObject
        // 红包创建成功后，发送一条红包消息；发送失败不影响结果
        val packetId = respObj?.opt("packetId")?.toString().orEmpty()
        if (packetId.isNotEmpty()) {
            // A present, non-null groupId selects chat type 2 with groupId; otherwise type 1 with
            // recvId.
            val isGroup = !o.isNull("groupId") && o.has("groupId")
            val chatType = if (isGroup) 2 else 1
            val peerId = if (isGroup) o.optLong("groupId") else o.optLong("recvId")
            val greeting = o.optString("greeting", "恭喜发财，大吉大利")
            try { activity.chat.sendRedPacketMessage(chatType, peerId, packetId, greeting) } catch (_: Exception) {}
        }
        return bridge.okData(respObj)
    }
}
