/*
 * Orchestrates the instant-messaging flows for the signed-in account. Conversation and message
 * listings come from the local ImStore, while contacts, profile, group and friend-request actions
 * go through ApiClient REST calls. The send paths write a pending row with status -1 and emit it,
 * then replace it with the server echo or mark it -2. pullOffline and onIncoming feed server
 * messages through fromServerJson, upsertMessage and touchConversation. Every store read and write
 * is scoped by accountId(), which re-parses the session's userInfoJson on each call, and every
 * stored-message change is pushed to the emit callback as a "chat.message" event.
 */
package com.cylelio.im.chat

import com.cylelio.im.data.ConversationEntity
import com.cylelio.im.data.ImStore
import com.cylelio.im.data.MessageEntity
import com.cylelio.im.net.ApiClient
import com.cylelio.im.net.AppEndpoints
import com.cylelio.im.net.MediaUploader
import com.cylelio.im.net.Session
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * IM 业务编排。
 *
 * 离线优先：发送先落本地（status=-1）→ 调 REST → 成功用服务端消息回填（serverId/seqNo），失败标 -2；
 * pullOffline 以本地 maxServerId 为游标续拉离线消息；
 * recall/edit 走 REST，成功后就地更新本地消息；WS 回流的撤回/编辑同样就地更新。
 */
class ChatService(
    private val api: ApiClient,
    private val session: Session,
    private val store: ImStore,
    private val emit: (event: String, payloadJson: String) -> Unit
) {
    /**
     * DISPLAY_TYPES gates which server message types offline pages and cmd 3/4 pushes store as
     * rows. Any other type there, such as 10 or 13, is never inserted as a new message by those
     * paths.
     */
    private companion object {
        /** 需要入库并展示的消息类型。 */
        val DISPLAY_TYPES = setOf(0, 1, 2, 3, 4, 5, 6, 40, 41)
    }

    /**
     * This counter is shared by all send paths through nextLocalId. Only its low 20 bits are used,
     * so the id part repeats every 1,048,576 increments while the counter itself keeps growing.
     */
    private val seq = AtomicLong(0)
    /**
     * One uploader instance is reused by changeAvatar and sendMedia. sendAudio bypasses it and
     * posts multipart directly.
     */
    private val uploader = MediaUploader(api)

    /** 当前登录账号 id（未登录返回 0）。各查询/写库接口按账号隔离。 */
    private fun accountId(): Long = try {
        // A missing session, missing userInfoJson or malformed JSON all yield 0, so store calls
        // then target account 0. pullOffline is the only caller here that refuses to run for 0.
        JSONObject(session.current?.userInfoJson ?: "{}").optLong("id", 0L)
    } catch (e: Exception) {
        0L
    }

    /**
     * The millisecond clock goes into the high bits and the counter's low 20 bits into the low
     * bits. For example, millis 1000 with counter 3 gives 1000 × 1,048,576 + 3 = 1,048,576,003.
     * Ids stay distinct within one millisecond until those low bits repeat after 1,048,576 calls.
     */
    private fun nextLocalId(): Long =
        (System.currentTimeMillis() shl 20) or (seq.incrementAndGet() and 0xFFFFF)

    // ---------- 会话 / 消息查询 ----------

    suspend fun totalUnread(): Int =
        store.listConversations(accountId()).sumOf { it.unread }

    /**
     * Order follows whatever listConversations returns; no sorting or pin handling is applied
     * here.
     */
    suspend fun conversationsJson(): String {
        val arr = JSONArray()
        store.listConversations(accountId()).forEach { arr.put(convToJson(it)) }
        return arr.toString()
    }

    /**
     * limit and offset pass straight to pageMessages, and each row is serialised with the same
     * msgToJson shape used for emitted events.
     */
    suspend fun messagesJson(convKey: String, limit: Int, offset: Int): String {
        val arr = JSONArray()
        store.pageMessages(accountId(), convKey, limit, offset).forEach { arr.put(msgToJson(it)) }
        return arr.toString()
    }

    // ---------- 好友 / 群聊 ----------

    suspend fun friendListJson(): String {
        // Only a non-array response degrades to an empty list. Exceptions thrown by getData
        // propagate to the caller.
        val data = api.getData("/friend/list") as? JSONArray ?: JSONArray()
        return normalizeContacts(data, 1)
    }

    /**
     * Same shape as friendListJson but tagged type 2, which makes normalizeContacts prefer
     * remarkGroupName over name.
     */
    suspend fun groupListJson(): String {
        val data = api.getData("/group/list") as? JSONArray ?: JSONArray()
        return normalizeContacts(data, 2)
    }

    /** 统一联系人形状：[{id,name,avatar,type}]。过滤已删除/退群/解散。 */
    private fun normalizeContacts(data: JSONArray, type: Int): String {
        // Output is rebuilt from scratch so callers get only id, name, avatar and type, never the
        // raw server fields.
        val out = JSONArray()
        for (i in 0 until data.length()) {
            val o = data.optJSONObject(i) ?: continue
            // Entries flagged deleted, quit or dissolve are dropped entirely, so output positions
            // need not match input positions.
            if (o.optBoolean("deleted") || o.optBoolean("quit") || o.optBoolean("dissolve")) continue
            // For groups the display name prefers remarkGroupName, then name. For friends it
            // prefers remarkName, then nickName.
            val name = if (type == 2) {
                o.optString("remarkGroupName").ifEmpty { o.optString("name") }
            } else {
                o.optString("remarkName").ifEmpty { o.optString("nickName") }
            }
            // The thumbnail is preferred over the full image, then turned into a full URL by
            // AppEndpoints.resolveFileUrl.
            val avatar = o.optString("headImageThumb").ifEmpty { o.optString("headImage") }
            out.put(JSONObject().apply {
                put("id", o.optLong("id"))
                put("name", name)
                put("avatar", AppEndpoints.resolveFileUrl(avatar))
                put("type", type)
            })
        }
        return out.toString()
    }

    // ---------- 个人资料（/user/*） ----------

    /** 安全读取本地缓存的 userInfo。 */
    private fun currentUser(): JSONObject =
        try {
            JSONObject(session.current?.userInfoJson ?: "{}")
        } catch (e: Exception) {
            JSONObject()
        }

    /**
     * 资料修改的统一收口：
     * 取当前缓存 → 由 mutate 覆盖字段 → 组装资料对象 PUT /user/update
     * → 回写本地并返回 {ok,userInfo}（头像地址已解析）。
     *
     * mutate 直接改写 userInfo 字段（如修改头像：headImage / headImageThumb）。
     */
    private suspend fun applyProfile(mutate: (JSONObject) -> Unit): String {
        // mutate works on a fresh parse of the cached userInfo. Fields it does not touch survive
        // and are written back by updateUserInfo.
        val cur = currentUser()
        mutate(cur)
        val body = JSONObject().apply {
            put("id", cur.optLong("id"))
            put("userName", cur.optString("userName"))
            put("nickName", cur.optString("nickName"))
            put("sex", cur.optInt("sex", 0))
            put("signature", cur.optString("signature"))
            put("headImage", cur.optString("headImage"))
            put("headImageThumb", cur.optString("headImageThumb"))
        }
        // Only the seven listed fields reach the server; extra fields set by mutate reach only the
        // local cache. The PUT runs before the local write, so if it throws, the session keeps its
        // old userInfo and the exception propagates.
        api.putData("/user/update", body)
        session.updateUserInfo(cur.toString())
        // The stored userInfo keeps the raw headImage values; only this returned copy goes through
        // resolveUserInfoAvatars.
        return """{"ok":true,"userInfo":${AppEndpoints.resolveUserInfoAvatars(cur.toString())}}"""
    }

    /** 修改昵称 / 签名 / 性别。 */
    suspend fun updateProfile(nickName: String, signature: String, sex: Int): String =
        applyProfile { user ->
            user.put("nickName", nickName)
            user.put("signature", signature)
            user.put("sex", sex)
        }

    /** 上传头像后改 headImage/headImageThumb。 */
    suspend fun changeAvatar(file: File, fileName: String, contentType: String): String {
        // If the upload throws, applyProfile never runs, so nothing changes remotely or locally.
        val uploaded = uploader.upload("image", fileName, contentType, file)
        // Prefers originUrl and falls back to url. The thumbnail then falls back to that origin,
        // so a response carrying only url sets both avatar fields to it.
        val origin = uploaded.optString("originUrl").ifEmpty { uploaded.optString("url") }
        val thumb = uploaded.optString("thumbUrl").ifEmpty { origin }
        return applyProfile { user ->
            user.put("headImage", origin)
            user.put("headImageThumb", thumb)
        }
    }

    /**
     * 按账号 id 查用户（/user/find/{id}）。
     * 返回头像已解析的 {id,name,avatar}，不存在返回 "null"。
     */
    suspend fun userFindJson(userId: Long): String {
        // A non-object response returns the literal text null rather than a JSON object, so
        // callers must handle both shapes.
        val data = api.getData("/user/find/$userId") as? JSONObject ?: return "null"
        val name = data.optString("nickName").ifEmpty { data.optString("userName") }
        val headThumb = data.optString("headImageThumb").ifEmpty { data.optString("headImage") }
        return JSONObject().apply {
            put("id", data.optLong("id"))
            put("name", name)
            put("avatar", AppEndpoints.resolveFileUrl(headThumb))
        }.toString()
    }

    /**
     * 按昵称搜索用户（/user/findByName）。
     * data：数组 / 单对象 / 缺省（无命中）。返回统一数组 [{id,userName,name,avatar}]。
     */
    suspend fun searchUserJson(keyword: String): String {
        // The keyword is form-encoded as UTF-8, so spaces become plus signs and reserved
        // characters are percent-escaped before being joined into the query.
        val enc = URLEncoder.encode(keyword, "UTF-8")
        val data = api.getData("/user/findByName?name=$enc")
        val out = JSONArray()
        // data may be an array, a single object or anything else. The last case yields an empty
        // array rather than an error.
        when (data) {
            is JSONArray -> for (i in 0 until data.length()) data.optJSONObject(i)?.let { out.put(normUser(it)) }
            is JSONObject -> out.put(normUser(data))
            else -> {}
        }
        return out.toString()
    }

    /**
     * 发送好友申请（POST /friend/requests）。body: targetUserName + requestId(随机 UUID)。
     */
    suspend fun sendFriendRequest(targetUserName: String): String {
        // A new random requestId is generated on every call, so a retried call sends a different
        // requestId.
        val body = JSONObject().apply {
            put("targetUserName", targetUserName)
            put("requestId", UUID.randomUUID().toString())
        }
        // The response body is ignored; success is reported whenever postData returns without
        // throwing.
        api.postData("/friend/requests", body)
        return """{"ok":true}"""
    }

    /**
     * 好友资料详情（/friend/find/{friendId} 取昵称/备注/头像/免打扰 + /user/find/{id} 补手机号）。
     * 返回统一 JSON {id,nickName,remarkName,avatar,phone,isDnd}。
     */
    suspend fun friendFindJson(friendId: Long): String {
        // Only this lookup is required. A non-object response returns null, and its exceptions
        // propagate.
        val f = api.getData("/friend/find/$friendId") as? JSONObject ?: return "null"
        val nick = f.optString("nickName").ifEmpty { f.optString("userName") }
        val head = f.optString("headImageThumb").ifEmpty { f.optString("headImage") }
        var phone = ""
        // The phone lookup is best-effort: any exception or non-object response leaves phone at
        // its initial value instead of failing the whole call.
        try { phone = (api.getData("/user/find/$friendId") as? JSONObject)?.optString("phone") ?: "" } catch (_: Exception) {}
        return JSONObject().apply {
            put("id", f.optLong("id"))
            put("nickName", nick)
            put("remarkName", f.optString("remarkName"))
            put("avatar", AppEndpoints.resolveFileUrl(head))
            put("phone", phone)
            put("isDnd", f.optBoolean("isDnd", false))
        }.toString()
    }

    /**
     * A non-object response becomes an empty JSON object, so callers always receive an object.
     */
    suspend fun friendSettingsJson(friendId: Long): String {
        val d = api.getData("/friend/settings/$friendId") as? JSONObject
        return (d ?: JSONObject()).toString()
    }

    /**
     * body is forwarded unchanged. Unlike modifyGroupMerged, nothing here merges it with current
     * settings.
     */
    suspend fun updateFriendSettings(friendId: Long, body: JSONObject) {
        api.putData("/friend/settings/$friendId", body)
    }

    suspend fun deleteFriend(friendId: Long) {
        api.deleteData("/friend/delete/$friendId")
    }

    /**
     * The server deletion runs first. If it throws, clearChat is never reached and local rows
     * stay.
     */
    suspend fun deletePrivateChat(friendId: Long) {
        api.deleteData("/message/private/deleteChat", JSONObject().put("chatId", friendId))
        // Conversation key type 1 selects the private chat with this friend for the current
        // account.
        store.clearChat(accountId(), ImStore.convKey(1, friendId))
    }

    // ---------- 好友申请（/friend/requests） ----------

    /**
     * 好友申请列表（GET /friend/requests?box=&status=）。返回统一 [{id,name,avatar,status}]。
     */
    suspend fun friendRequestsJson(box: String, status: String): String {
        // Each request maps to id, a name preferring nickName over userName, a resolved avatar,
        // and the raw status string.
        val data = api.getData("/friend/requests?box=$box&status=$status") as? JSONArray ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until data.length()) {
            val o = data.optJSONObject(i) ?: continue
            out.put(JSONObject().apply {
                put("id", o.optLong("id"))
                put("name", o.optString("nickName").ifEmpty { o.optString("userName") })
                put("avatar", AppEndpoints.resolveFileUrl(o.optString("headImageThumb").ifEmpty { o.optString("headImage") }))
                put("status", o.optString("status"))
            })
        }
        return out.toString()
    }

    /**
     * An empty JSON object is sent as the PUT body; the action is carried by the path alone.
     */
    suspend fun acceptFriendRequest(id: Long) {
        api.putData("/friend/requests/$id/accept", JSONObject())
    }

    suspend fun rejectFriendRequest(id: Long) {
        api.putData("/friend/requests/$id/reject", JSONObject())
    }

    /**
     * Used by searchUserJson for both array and single-object responses. Unlike normalizeContacts,
     * it keeps userName and filters nothing.
     */
    private fun normUser(o: JSONObject): JSONObject = JSONObject().apply {
        put("id", o.optLong("id"))
        put("userName", o.optString("userName"))
        put("name", o.optString("nickName").ifEmpty { o.optString("userName") })
        put("avatar", AppEndpoints.resolveFileUrl(o.optString("headImageThumb").ifEmpty { o.optString("headImage") }))
    }

    // ---------- 群聊写操作（建群/邀请/踢人/退群/解散/改名/免打扰） ----------

    suspend fun createGroup(name: String): String {
        val body = JSONObject().apply { put("name", name) }
        // A non-object response throws IllegalStateException via error(), so the caller gets an
        // exception rather than an empty result.
        val d = api.postData("/group/create", body) as? JSONObject ?: error("建群响应异常")
        return d.toString()
    }

    /** 群资料（/group/find/{groupId}）。 */
    suspend fun groupInfoJson(groupId: Long): String {
        // A non-object response becomes an empty JSON object, so an unknown group looks like an
        // empty object to callers.
        val d = api.getData("/group/find/$groupId") as? JSONObject
        return (d ?: JSONObject()).toString()
    }

    /** 群成员（/group/members/{groupId} → 成员 userId/昵称/头像/是否管理员/在线/禁言，不含已退群）。 */
    suspend fun groupMembersJson(groupId: Long): String {
        val data = api.getData("/group/members/$groupId") as? JSONArray ?: JSONArray()
        val out = JSONArray()
        for (i in 0 until data.length()) {
            val o = data.optJSONObject(i) ?: continue
            // Members flagged quit are skipped here and in groupReadedUsersJson, so both methods
            // count members the same way.
            if (o.optBoolean("quit")) continue
            val name = o.optString("showNickName").ifEmpty { o.optString("nickName") }
            val head = o.optString("headImageThumb").ifEmpty { o.optString("headImage") }
            out.put(JSONObject().apply {
                put("userId", o.optLong("userId"))
                put("name", name)
                put("avatar", AppEndpoints.resolveFileUrl(head))
                put("isAdmin", o.optBoolean("isAdmin", false))
                put("online", o.optBoolean("online", false))
                put("muted", o.optBoolean("muted", false))
            })
        }
        return out.toString()
    }

    /**
     * Ids are sent in the given order, and duplicates are not removed.
     */
    suspend fun inviteMembers(groupId: Long, friendIds: List<Long>) {
        val arr = JSONArray().apply { friendIds.forEach { put(it) } }
        api.postData("/group/invite", JSONObject().put("groupId", groupId).put("friendIds", arr))
    }

    /**
     * Uses DELETE with a JSON body, unlike quitGroup and dissolveGroup, which carry the id in the
     * path.
     */
    suspend fun removeMembers(groupId: Long, userIds: List<Long>) {
        val arr = JSONArray().apply { userIds.forEach { put(it) } }
        api.deleteData(
            "/group/members/remove",
            JSONObject().put("groupId", groupId).put("userIds", arr)
        )
    }

    suspend fun quitGroup(groupId: Long) {
        api.deleteData("/group/quit/$groupId")
    }

    suspend fun dissolveGroup(groupId: Long) {
        api.deleteData("/group/delete/$groupId")
    }

    /**
     * Routes through modifyGroupMerged so the other group fields are resent with their current
     * values.
     */
    suspend fun modifyGroupName(groupId: Long, name: String) {
        modifyGroupMerged(groupId, JSONObject().apply { put("name", name) })
    }

    /**
     * 群资料修改的统一收口（与 applyProfile 同样的合并方式）：
     * GET /group/find/{groupId} 取当前值 → 旧值默认 → 仅覆盖 patch 中的字段 → PUT /group/modify。
     * patch 字段：name / headImage / headImageThumb / notice / remarkGroupName / remarkNickName。
     */
    suspend fun modifyGroupMerged(groupId: Long, patch: JSONObject) {
        // A non-object response falls back to an empty object. In that case every base field is
        // sent as an empty string and only the patch fields carry real values.
        val cur = api.getData("/group/find/$groupId") as? JSONObject ?: JSONObject()
        val body = JSONObject().apply {
            put("id", groupId)
            put("name", cur.optString("name"))
            put("headImage", cur.optString("headImage"))
            put("headImageThumb", cur.optString("headImageThumb"))
            put("notice", cur.optString("notice"))
            put("remarkGroupName", cur.optString("remarkGroupName"))
            put("remarkNickName", cur.optString("remarkNickName"))
        }
        // Every patch key overwrites or adds to body, so keys outside the six listed are forwarded
        // too. For example, patch {name:"A"} on a group named "B" sends name "A" with the other
        // five fields as read.
        val keys = patch.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            body.put(k, patch.get(k))
        }
        // The read and the write are separate requests. A change made elsewhere between them is
        // overwritten with the values read above.
        api.putData("/group/modify", body)
    }

    /**
     * Nothing is cached locally; the flag lives only on the server.
     */
    suspend fun setGroupDnd(groupId: Long, dnd: Boolean) {
        api.putData("/group/dnd", JSONObject().put("groupId", groupId).put("isDnd", dnd))
    }

    /**
     * Same order as deletePrivateChat: server first, then the local group conversation (key type
     * 2) is cleared.
     */
    suspend fun deleteGroupChat(groupId: Long) {
        api.deleteData("/message/group/deleteChat", JSONObject().put("chatId", groupId))
        store.clearChat(accountId(), ImStore.convKey(2, groupId))
    }

    // ---------- 群已读明细（/message/group/findReadedUsers） ----------

    /**
     * 群消息已读明细：已读成员 userId 列表 + 群成员总数（不含已退群）→ 已读/未读成员。
     * 返回 {readedCount,total,readed:[userId],unread:[userId]}。
     */
    suspend fun groupReadedUsersJson(groupId: Long, messageId: Long): String {
        // Two requests are made: the read-receipt list of user ids, then the member list.
        // Exceptions from either propagate.
        val readedData = api.getData(
            "/message/group/findReadedUsers?groupId=$groupId&messageId=$messageId"
        ) as? JSONArray ?: JSONArray()
        // The set collapses duplicate receipt ids and gives constant-time lookups during the
        // member scan.
        val readedSet = HashSet<Long>()
        for (i in 0 until readedData.length()) readedSet.add(readedData.optLong(i))
        val members = api.getData("/group/members/$groupId") as? JSONArray ?: JSONArray()
        val readed = JSONArray()
        val unread = JSONArray()
        // total counts only members not flagged quit.
        var total = 0
        for (i in 0 until members.length()) {
            val m = members.optJSONObject(i) ?: continue
            if (m.optBoolean("quit")) continue
            total++
            val uid = m.optLong("userId")
            // Each counted member lands in exactly one of readed or unread.
            if (readedSet.contains(uid)) readed.put(uid) else unread.put(uid)
        }
        return JSONObject().apply {
            // readedCount is the size of the receipt set, not of readed, so it also counts readers
            // missing from the member list. For example, receipts {1,2,9} with members 1,2,3 give
            // readedCount 3, readed [1,2], unread [3] and total 3.
            put("readedCount", readedSet.size)
            put("total", total)
            put("readed", readed)
            put("unread", unread)
        }.toString()
    }

    // ---------- 发送 ----------

    /**
     * 发送文本。targetType:1=私聊 2=群。
     * atUserIds：群聊 @指定成员（userId 列表）；receipt：群聊中该条请求回执。
     */
    suspend fun sendText(
        targetType: Int,
        targetId: Long,
        content: String,
        atUserIds: List<Long> = emptyList(),
        receipt: Boolean = false
    ): String = sendTyped(targetType, targetId, 0, content, atUserIds, receipt)

    /** 红包消息：type=6，content={"packetId":"<id>","greeting":"<语>"}。 */
    suspend fun sendRedPacketMessage(
        targetType: Int,
        targetId: Long,
        packetId: String,
        greeting: String
    ): String {
        // Content is built with org.json, so the greeting is JSON-escaped. atUserIds and receipt
        // keep their defaults.
        val content = JSONObject().put("packetId", packetId).put("greeting", greeting).toString()
        return sendTyped(targetType, targetId, 6, content)
    }

    /**
     * 通用发送（type：0文本/1图片/2文件/3语音/4视频/6红包）。
     * 本地先落 sending 气泡，REST 回来后转 sent（补 serverId/seqNo），失败标 -2。
     */
    private suspend fun sendTyped(
        targetType: Int,
        targetId: Long,
        type: Int,
        content: String,
        atUserIds: List<Long> = emptyList(),
        receipt: Boolean = false
    ): String {
        // The account id doubles as sendId on the pending row; with no session both are 0.
        val acc = accountId()
        val convKey = ImStore.convKey(targetType, targetId)
        // The same localId goes into the pending row, the request body and the final row, tying
        // the server echo back to the pending bubble.
        val localId = nextLocalId()
        val now = System.currentTimeMillis()

        // The pending row has serverId and seqNo 0 and status -1. recvId is set only for private
        // chats, and groupId only for groups.
        val pending = MessageEntity(
            accountId = acc, convKey = convKey, serverId = 0, localId = localId,
            type = type, content = content, sendId = acc,
            recvId = if (targetType == 1) targetId else 0, groupId = if (targetType == 2) targetId else 0,
            seqNo = 0, sendTime = now, status = -1, selfSend = true
        )
        // The row is stored and emitted before any network call, so the bubble appears even if the
        // request later fails.
        store.upsertMessage(pending)
        emit("chat.message", msgToJson(pending).toString())

        // Any targetType other than 2 is treated as private and sends recvId.
        val path = if (targetType == 2) "/message/group/send" else "/message/private/send"
        val body = JSONObject().put("localId", localId).put("content", content).put("type", type)
        // receipt and atUserIds are attached only for groups; private sends ignore them.
        if (targetType == 2) {
            body.put("groupId", targetId)
            if (receipt) body.put("receipt", true)
            if (atUserIds.isNotEmpty()) body.put("atUserIds", JSONArray().apply { atUserIds.forEach { put(it) } })
        } else {
            body.put("recvId", targetId)
        }
        // Any exception turns into a -2 row and ok:false carrying the exception message, including
        // the error() thrown for a non-object response.
        return try {
            val data = api.postData(path, body) as? JSONObject ?: error("发送响应异常")
            // The server echo supplies serverId, seqNo, status and the other fields. copy restores
            // localId so the stored row carries the id already emitted with the pending event.
            val sent = store.upsertMessage(
                fromServerJson(data, acc, convKey).copy(localId = localId)
            )
            // Passing false resets the conversation's unread count to 0 and moves its preview and
            // time to this message.
            touchConversation(sent, false)
            val out = msgToJson(sent)
            emit("chat.message", out.toString())
            """{"ok":true,"message":$out}"""
        } catch (e: Exception) {
            // The failed row keeps the original content and localId with status -2, and is emitted
            // so listeners see the final state.
            val failed = store.upsertMessage(pending.copy(status = -2))
            emit("chat.message", msgToJson(failed).toString())
            """{"ok":false,"message":${JSONObject.quote(e.message ?: "发送失败")}}"""
        }
    }

    /**
     * The image content is the bare upload url. getString throws if url is absent, and sendMedia
     * reports that as a failed send.
     */
    suspend fun sendImage(targetType: Int, targetId: Long, file: File, fileName: String, contentType: String): String =
        sendMedia(targetType, targetId, 1, "image", file, fileName, contentType,
            buildContent = { it.getString("url") })

    /**
     * Video content is a JSON string with url, thumbUrl, duration (0 if absent) and the caller's
     * fileName.
     */
    suspend fun sendVideo(targetType: Int, targetId: Long, file: File, fileName: String, contentType: String): String =
        sendMedia(targetType, targetId, 4, "video", file, fileName, contentType,
            buildContent = { cdn ->
                JSONObject()
                    .put("url", cdn.getString("url"))
                    .put("thumbUrl", cdn.optString("thumbUrl"))
                    .put("duration", cdn.optInt("duration", 0))
                    .put("fileName", fileName)
                    .toString()
            })

    /** 语音：multipart 上传 /audio/upload（返回文件地址） → type=3 content={"url","duration"}。 */
    suspend fun sendAudio(targetType: Int, targetId: Long, file: File, durationSec: Int): String {
        // Follows the same pending/sent/failed pattern as sendTyped, but content stays empty until
        // the upload returns.
        val acc = accountId()
        val convKey = ImStore.convKey(targetType, targetId)
        val localId = nextLocalId()
        val now = System.currentTimeMillis()
        val pending = MessageEntity(
            accountId = acc, convKey = convKey, serverId = 0, localId = localId,
            type = 3, content = "", sendId = acc,
            recvId = if (targetType == 1) targetId else 0, groupId = if (targetType == 2) targetId else 0,
            seqNo = 0, sendTime = now, status = -1, selfSend = true
        )
        store.upsertMessage(pending)
        emit("chat.message", msgToJson(pending).toString())
        return try {
            // The part name is the send time with a .wav suffix and type audio/wav, whatever the
            // file is called. A non-string response aborts via error() into the failure branch.
            val data = api.postMultipart(
                "/audio/upload",
                file,
                "file",
                "$now.wav",
                "audio/wav",
                emptyMap()
            ) as? String ?: error("语音上传响应异常")
            // The uploaded path is resolved to a full URL. Duration is clamped to at least 1
            // second, so 0 or a negative value becomes 1.
            val content = JSONObject().put("url", AppEndpoints.resolveFileUrl(data)).put("duration", durationSec.coerceAtLeast(1)).toString()
            val path = if (targetType == 2) "/message/group/send" else "/message/private/send"
            val body = JSONObject().put("localId", localId).put("content", content).put("type", 3)
            if (targetType == 2) body.put("groupId", targetId) else body.put("recvId", targetId)
            val sentData = api.postData(path, body) as? JSONObject ?: error("发送响应异常")
            // content is overwritten with the locally built JSON, so the stored row matches what
            // was sent even if the echo differs.
            val sent = store.upsertMessage(fromServerJson(sentData, acc, convKey).copy(localId = localId, content = content))
            touchConversation(sent, false)
            val out = msgToJson(sent)
            emit("chat.message", out.toString())
            """{"ok":true,"message":$out}"""
        } catch (e: Exception) {
            // The failed row keeps the pending row's empty content, because the upload result is
            // not copied into it.
            val failed = store.upsertMessage(pending.copy(status = -2))
            emit("chat.message", msgToJson(failed).toString())
            """{"ok":false,"message":${JSONObject.quote(e.message ?: "语音发送失败")}}"""
        }
    }

    /**
     * Shared by image and video sends. It writes a pending bubble with empty content, uploads
     * through MediaUploader, builds content with the caller's lambda, then sends and handles
     * status as sendAudio does.
     */
    private suspend fun sendMedia(
        targetType: Int, targetId: Long, type: Int, mediaType: String,
        file: File, fileName: String, contentType: String,
        buildContent: (JSONObject) -> String
    ): String {
        val acc = accountId()
        val convKey = ImStore.convKey(targetType, targetId)
        val localId = nextLocalId()
        val now = System.currentTimeMillis()
        val pending = MessageEntity(
            accountId = acc, convKey = convKey, serverId = 0, localId = localId,
            type = type, content = "", sendId = acc,
            recvId = if (targetType == 1) targetId else 0, groupId = if (targetType == 2) targetId else 0,
            seqNo = 0, sendTime = now, status = -1, selfSend = true
        )
        store.upsertMessage(pending)
        emit("chat.message", msgToJson(pending).toString())
        return try {
            // The upload runs inside try, so upload errors mark the row -2 just like send errors.
            val cdn = uploader.upload(mediaType, fileName, contentType, file)
            val content = buildContent(cdn)
            val path = if (targetType == 2) "/message/group/send" else "/message/private/send"
            val body = JSONObject().put("localId", localId).put("content", content).put("type", type)
            if (targetType == 2) body.put("groupId", targetId) else body.put("recvId", targetId)
            val data = api.postData(path, body) as? JSONObject ?: error("发送响应异常")
            // As in sendAudio, content is restored from the built value rather than taken from the
            // echo.
            val sent = store.upsertMessage(fromServerJson(data, acc, convKey).copy(localId = localId, content = content))
            touchConversation(sent, false)
            val out = msgToJson(sent)
            emit("chat.message", out.toString())
            """{"ok":true,"message":$out}"""
        } catch (e: Exception) {
            val failed = store.upsertMessage(pending.copy(status = -2))
            emit("chat.message", msgToJson(failed).toString())
            """{"ok":false,"message":${JSONObject.quote(e.message ?: "发送失败")}}"""
        }
    }

    suspend fun markRead(targetType: Int, targetId: Long, messageId: Long): String {
        // Non-positive ids skip both the server call and the local update, and still report
        // success.
        if (messageId <= 0) return """{"ok":true}"""
        // 先把已读进度上报服务端（失败直接返回），再清本地会话未读。
        try {
            val path = if (targetType == 2) "/message/group/readed" else "/message/private/readed"
            val key = if (targetType == 2) "groupId" else "friendId"
            // Private chats use friendId and groups use groupId as the query key, with messageId
            // as the read position.
            api.putData("$path?$key=$targetId&messageId=$messageId", JSONObject())
        } catch (e: Exception) {
            return """{"ok":false,"message":${JSONObject.quote(e.message ?: "上报失败")}}"""
        }
        val acc = accountId()
        val ck = ImStore.convKey(targetType, targetId)
        // Scans the conversation list for this key and rewrites the row only when it has unread
        // messages, so repeated calls on a read chat cause no writes.
        store.listConversations(acc).firstOrNull { it.convKey == ck }
            ?.takeIf { it.unread != 0 }
            ?.let { store.upsertConversation(it.copy(unread = 0, updatedAt = System.currentTimeMillis())) }
        return """{"ok":true}"""
    }

    // ---------- 离线补拉（按 maxServerId 游标） ----------

    suspend fun pullOffline() {
        val acc = accountId()
        // Skips entirely when no account id is available.
        if (acc <= 0) return
        // The private scope is pulled completely before the group scope starts.
        pullOfflineScope(acc, 1)
        pullOfflineScope(acc, 2)
    }

    private suspend fun pullOfflineScope(acc: Long, targetType: Int) {
        val path = if (targetType == 2) "/message/group/loadOfflineMessage" else "/message/private/loadOfflineMessage"
        // guard caps one run at 50 pages per scope.
        var guard = 0
        // The cursor starts from the highest serverId the store holds for this account and target
        // type.
        var minId = store.maxServerId(acc, targetType)
        while (guard++ < 50) { // 防止无限拉取
            val arr = try {
                api.getData("$path?minId=$minId") as? JSONArray ?: return
            } catch (e: Exception) {
                return // 离线或接口异常：忽略，不影响会话
            }
            if (arr.length() == 0) return
            // newMin tracks the largest id on this page, including entries later skipped for their
            // type.
            var newMin = minId
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val sid = o.optLong("id", 0)
                // The cursor advances before the type check, so non-display messages still move it
                // and are not fetched again.
                if (sid > newMin) newMin = sid
                if (o.optInt("type", 0) !in DISPLAY_TYPES) continue
                // Group messages key on groupId. Private messages key on the other party, which is
                // recvId when this account sent the message and sendId otherwise.
                val convKey = if (targetType == 2) {
                    ImStore.convKey(2, o.optLong("groupId"))
                } else {
                    val other = if (o.optLong("sendId") == acc) o.optLong("recvId") else o.optLong("sendId")
                    ImStore.convKey(1, other)
                }
                val msg = store.upsertMessage(fromServerJson(o, acc, convKey))
                // A message from someone else raises unread by one, while an own message resets it
                // to 0.
                touchConversation(msg, !msg.selfSend)
                emit("chat.message", msgToJson(msg).toString())
            }
            if (newMin <= minId) return // 无进展，避免死循环
            // For example, cursor 100 with page ids 101..120 moves to 120 for the next request.
            minId = newMin
        }
    }

    // ---------- WS 入站（cmd 3/4 消息下行；cmd 3 信令 100..107） ----------

    suspend fun onIncoming(cmd: Int, dataJson: String) {
        // The account id is read once and drives both the private convKey choice and the selfSend
        // flag.
        val acc = accountId()
        // Unparseable payloads are dropped without any event.
        val o = try {
            JSONObject(dataJson)
        } catch (e: Exception) {
            return
        }
        // A missing type becomes -1, which falls outside both DISPLAY_TYPES and the signal range.
        val type = o.optInt("type", -1)

        // 通话信令（cmd 3, type 100..107）→ 交给 call 层；不入库、不进会话
        if (cmd == 3 && type in 100..107) {
            // The payload is re-serialised and forwarded on its own event name, and never reaches
            // the store.
            emit("rtc.signal", o.toString())
            return
        }
        // 撤回（type=10）/ 编辑（type=13）：按原消息 serverId 就地更新本地消息，不当作新消息入库。
        if ((cmd == 3 || cmd == 4) && (type == 10 || type == 13)) {
            // Recall and edit notices are never stored as rows themselves; they only modify an
            // existing row.
            applyRecallOrEdit(acc, type, o)
            return
        }
        // 非展示类消息不入库
        if (cmd == 3 || cmd == 4) {
            // For cmd 3 and 4, types outside DISPLAY_TYPES are dropped. Other cmd values skip this
            // check and are always stored.
            if (type !in DISPLAY_TYPES) return
        }

        // cmd 4 maps to the group conversation, cmd 3 to the private conversation with the other
        // party, and every other cmd to one shared system key.
        val convKey = when (cmd) {
            4 -> ImStore.convKey(2, o.optLong("groupId"))
            3 -> {
                val other = if (o.optLong("sendId") == acc) o.optLong("recvId") else o.optLong("sendId")
                ImStore.convKey(1, other)
            }
            else -> ImStore.convKey(3, 0) // 其余 cmd 归入系统会话
        }
        // The entity returned by upsertMessage, not the parsed one, feeds touchConversation and
        // the emitted event.
        val msg = store.upsertMessage(fromServerJson(o, acc, convKey))
        touchConversation(msg, !msg.selfSend)
        emit("chat.message", msgToJson(msg).toString())
    }

    // ---------- 撤回 / 编辑 ----------

    /** 撤回：DELETE .../recall/{serverId}，成功后本地按 serverId 标记为已撤回（status=2）。 */
    suspend fun recall(targetType: Int, serverId: Long): String {
        // The server recall happens first; on failure no local row changes.
        try {
            val path = if (targetType == 2) "/message/group/recall/$serverId"
                else "/message/private/recall/$serverId"
            api.deleteData(path)
        } catch (e: Exception) {
            return """{"ok":false,"message":${JSONObject.quote(e.message ?: "撤回失败")}}"""
        }
        val acc = accountId()
        // A missing local copy still reports ok, because the server call already succeeded.
        val target = store.findByServerId(acc, serverId) ?: return """{"ok":true}"""
        // Only status changes to 2 and content is kept, matching the recall notice path in
        // applyRecallOrEdit.
        val recalled = target.copy(status = 2)
        store.updateMessage(recalled)
        emit("chat.message", msgToJson(recalled).toString())
        return """{"ok":true}"""
    }

    /** 编辑：PUT .../edit/{messageId}，请求体 {"content":...}，成功后本地覆盖内容。 */
    suspend fun editMessage(targetType: Int, serverId: Long, content: String): String {
        // Server first: a failure returns ok:false and leaves the local content as it was.
        try {
            val path = if (targetType == 2) "/message/group/edit/$serverId"
                else "/message/private/edit/$serverId"
            api.putData(path, JSONObject().put("content", content))
        } catch (e: Exception) {
            return """{"ok":false,"message":${JSONObject.quote(e.message ?: "编辑失败")}}"""
        }
        val acc = accountId()
        // Local content is replaced only when a row with this serverId exists for the account.
        store.findByServerId(acc, serverId)?.let {
            val edited = it.copy(content = content)
            store.updateMessage(edited)
            emit("chat.message", msgToJson(edited).toString())
        }
        return """{"ok":true}"""
    }

    /**
     * 撤回 / 编辑的回流处理（撤回显示「已撤回」、编辑覆盖内容，不当新消息 upsert）。
     * 原消息定位：撤回回流 content=原消息JSON（取 id）；编辑回流 content=含 messageId（+content）。
     * 按 messageId=serverId 原地改，触发 chat.message 让 UI 即刻更新。
     */
    private suspend fun applyRecallOrEdit(acc: Long, type: Int, o: JSONObject) {
        // The outer content field is itself a JSON string; anything unparseable ends the method
        // silently.
        val inner = try { JSONObject(o.optString("content")) } catch (e: Exception) { return }
        if (type == 10) {
            // A recall notice identifies the original message by its id field; ids of 0 or below
            // are ignored.
            val messageId = inner.optLong("id", 0)
            if (messageId <= 0) return
            store.findByServerId(acc, messageId)?.let {
                val recalled = it.copy(status = 2)          // 2=已撤回
                store.updateMessage(recalled)
                emit("chat.message", msgToJson(recalled).toString())
            }
        } else { // type == 13 编辑
            // An edit notice needs a positive messageId and a content key. Without the key nothing
            // changes, so the stored text is never replaced by a default.
            val messageId = inner.optLong("messageId", 0)
            if (messageId <= 0 || !inner.has("content")) return
            store.findByServerId(acc, messageId)?.let {
                val edited = it.copy(content = inner.optString("content"))
                store.updateMessage(edited)
                emit("chat.message", msgToJson(edited).toString())
            }
        }
    }

    // ---------- 会话推进 ----------

    private suspend fun touchConversation(msg: MessageEntity, incomingUnread: Boolean) {
        // Rebuilds the whole conversation row from this message plus the previous row for the same
        // key.
        val acc = msg.accountId
        // The type is inferred from the convKey prefix: GROUP gives 2, SYSTEM gives 3, and
        // anything else 1.
        val convType = when {
            msg.convKey.startsWith("GROUP") -> 2
            msg.convKey.startsWith("SYSTEM") -> 3
            else -> 1
        }
        // The target id is the text after the first colon; non-numeric text there gives 0.
        val targetId = msg.convKey.substringAfter(":").toLongOrNull() ?: 0L
        // old carries name, avatar, pinned and scannedThrough, which this method never derives
        // itself.
        val old = store.listConversations(acc).firstOrNull { it.convKey == msg.convKey }
        // lastMessageId and maxSeqNo only move upward, so a late older message does not roll them
        // back, yet lastContent and lastTime always follow the message passed in. Unread grows by
        // one for incoming messages and resets to 0 otherwise. rowKey is passed empty.
        store.upsertConversation(
            ConversationEntity(
                rowKey = "",
                accountId = acc, convKey = msg.convKey, type = convType, targetId = targetId,
                name = old?.name, avatar = old?.avatar,
                lastContent = if (msg.type == 0) msg.content else "[${typeName(msg.type)}]",
                lastTime = msg.sendTime,
                lastMessageId = maxOf(msg.serverId, old?.lastMessageId ?: 0L),
                maxSeqNo = maxOf(msg.seqNo, old?.maxSeqNo ?: 0L),
                scannedThrough = old?.scannedThrough ?: 0L,
                unread = if (incomingUnread) (old?.unread ?: 0) + 1 else 0,
                pinned = old?.pinned ?: false,
                updatedAt = System.currentTimeMillis()
            )
        )
    }

    /**
     * Preview labels for non-text messages; unlisted types get the generic label.
     */
    private fun typeName(t: Int) = when (t) {
        1 -> "图片"; 2 -> "文件"; 3 -> "语音"; 4 -> "视频"; 5 -> "名片"; 6 -> "红包"
        40 -> "语音通话"; 41 -> "视频通话"; else -> "消息"
    }

    /**
     * Missing fields take defaults: status 1, sendTime the current time, and ids 0. selfSend
     * compares sendId with the account, so with account 0 a message lacking sendId counts as
     * self-sent.
     */
    private fun fromServerJson(o: JSONObject, acc: Long, convKey: String): MessageEntity = MessageEntity(
        accountId = acc,
        convKey = convKey,
        serverId = o.optLong("id", 0),
        localId = o.optLong("localId", 0),
        type = o.optInt("type", 0),
        content = o.optString("content", ""),
        sendId = o.optLong("sendId"),
        recvId = o.optLong("recvId", 0),
        groupId = o.optLong("groupId", 0),
        seqNo = o.optLong("seqNo", 0),
        sendTime = o.optLong("sendTime", System.currentTimeMillis()),
        status = o.optInt("status", 1),
        selfSend = o.optLong("sendId") == acc,
        readedCount = o.optInt("readedCount", 0)
    )

    /**
     * This is the single message shape for emitted events and message pages, covering every
     * exposed MessageEntity field.
     */
    private fun msgToJson(m: MessageEntity): JSONObject = JSONObject()
        .put("serverId", m.serverId)
        .put("localId", m.localId)
        .put("convKey", m.convKey)
        .put("type", m.type)
        .put("content", m.content)
        .put("sendId", m.sendId)
        .put("recvId", m.recvId)
        .put("groupId", m.groupId)
        .put("seqNo", m.seqNo)
        .put("sendTime", m.sendTime)
        .put("status", m.status)
        .put("selfSend", m.selfSend)
        .put("readedCount", m.readedCount)

    /**
     * Null name, avatar and lastContent become empty strings, so these keys are always present in
     * the JSON.
     */
    private fun convToJson(c: ConversationEntity): JSONObject = JSONObject()
        .put("convKey", c.convKey)
        .put("type", c.type)
        .put("targetId", c.targetId)
        .put("name", c.name ?: "")
        .put("avatar", c.avatar ?: "")
        .put("lastContent", c.lastContent ?: "")
        .put("lastTime", c.lastTime)
        .put("unread", c.unread)
        .put("pinned", c.pinned)
}
