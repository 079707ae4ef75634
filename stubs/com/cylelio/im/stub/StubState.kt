// Stand-in for the app's IM server (REST, WebSocket, file host) and the H5 update server, for tests
// and the demo launcher. This file: the in-memory state with accounts, friends, groups and messages.
package com.cylelio.im.stub

import java.time.LocalDate
import java.util.TreeMap
import java.util.UUID
import okhttp3.WebSocket
import org.json.JSONArray
import org.json.JSONObject

internal class Fail(val code: Int, msg: String) : RuntimeException(msg)

internal fun fail(code: Int, msg: String): Nothing = throw Fail(code, msg)
internal fun bad(msg: String): Nothing = fail(400, msg)
internal fun now() = System.currentTimeMillis()

/**
 * Plain org.json put with a null value drops the key, but here a null becomes JSONObject.NULL, so
 * the key stays in the output with a JSON null.
 */
internal fun obj(vararg kv: Pair<String, Any?>) = JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
internal fun arr(items: Iterable<Any?>) = JSONArray().apply { items.forEach { put(it ?: JSONObject.NULL) } }

/** optString differs between Android's and Maven's org.json for explicit nulls; this treats null as "". */
internal fun JSONObject.str(k: String): String = if (isNull(k)) "" else optString(k)
internal fun longs(a: JSONArray?): List<Long> = (0 until (a?.length() ?: 0)).map { a!!.optLong(it) }.filter { it > 0 }.distinct()

internal class User(
    val id: Long, val userName: String, val password: String, var nickName: String, var sex: Int = 0, var signature: String = "",
    var headImage: String = "", var headImageThumb: String = "", var balance: Long = 0, var payPassword: String? = null,
    var checkinDay: LocalDate? = null,
)

internal class FriendRel(var remarkName: String = "", var isDnd: Boolean = false, var deleted: Boolean = false)
internal class FriendReq(val id: Long, val fromId: Long, val toId: Long, var status: String, val createdAt: Long)

internal class Member(val userId: Long, var quit: Boolean = false, var remarkNickName: String = "", var remarkGroupName: String = "", var isDnd: Boolean = false)

internal class Group(
    val id: Long, var name: String, val ownerId: Long, var headImage: String = "", var headImageThumb: String = "",
    var notice: String = "", var dissolved: Boolean = false,
) {
    val members = LinkedHashMap<Long, Member>()
    fun isMember(uid: Long) = members[uid]?.quit == false
}

internal class Msg(
    val id: Long, val localId: Long, val type: Int, var content: String, val sendId: Long, val recvId: Long, val groupId: Long,
    val sendTime: Long, val atUserIds: List<Long>, val receipt: Boolean, var status: Int = 1,
)

internal class StoredFile(val bytes: ByteArray, val contentType: String)

internal class StubState {
    private val seqs = HashMap<String, Long>()
    fun next(kind: String): Long = ((seqs[kind] ?: 0L) + 1).also { seqs[kind] = it }

    val users = LinkedHashMap<Long, User>()
    val access = HashMap<String, Long>()
    val refresh = HashMap<String, Pair<Long, String>>()
    val sockets = HashMap<Long, MutableSet<WebSocket>>()
    val friends = HashMap<Long, LinkedHashMap<Long, FriendRel>>()
    val requests = LinkedHashMap<Long, FriendReq>()
    val groups = LinkedHashMap<Long, Group>()
    val msgs = TreeMap<Long, Msg>()
    val byLocalId = HashMap<String, Long>()
    val readPos = HashMap<String, Long>()
    val hiddenUpTo = HashMap<String, Long>()
    val files = HashMap<String, StoredFile>()
    val uploads = HashMap<String, Upload>()
    val media = HashMap<String, Media>()
    val idempotent = HashMap<String, Any?>()
    val ledger = ArrayList<Pair<Long, JSONObject>>()
    val cards = LinkedHashMap<Long, Card>()
    val recharges = ArrayList<Pair<Long, JSONObject>>()
    val withdrawals = ArrayList<Pair<Long, JSONObject>>()
    val packets = HashMap<Long, Packet>()
    val calls = ArrayList<RtcCall>()
    val realname = HashMap<Long, JSONObject>()
    var h5Manifest: JSONObject = defaultH5Manifest()
    var h5Zip: Pair<String, ByteArray>? = null

    init { seqs["user"] = 1000; seedChannelQrs() }

    // ---------- accounts ----------

    fun userJson(u: User) = obj(
        "id" to u.id, "userName" to u.userName, "nickName" to u.nickName, "sex" to u.sex, "signature" to u.signature,
        "headImage" to u.headImage, "headImageThumb" to u.headImageThumb, "phone" to "", "online" to online(u.id),
    )

    fun user(id: Long) = users[id] ?: fail(404, "用户不存在")
    fun online(uid: Long) = !sockets[uid].isNullOrEmpty()

    fun register(b: JSONObject): JSONObject {
        val name = b.str("userName").trim()
        val pwd = b.str("password")
        if (name.isEmpty() || pwd.isEmpty()) bad("用户名和密码不能为空")
        if (users.values.any { it.userName == name }) bad("用户名已存在")
        val u = User(next("user"), name, pwd, b.str("nickName").trim().ifEmpty { name })
        users[u.id] = u
        return userJson(u)
    }

    fun login(b: JSONObject): JSONObject {
        val u = users.values.firstOrNull { it.userName == b.str("userName").trim() }
        if (u == null || u.password != b.str("password")) bad("用户名或密码错误")
        val (a, r) = token() to token()
        access[a] = u.id
        refresh[r] = u.id to a
        return loginData(u, a, r)
    }

    fun refreshToken(tok: String?): JSONObject {
        val (uid, old) = refresh[tok ?: ""] ?: fail(401, "refreshToken无效，请重新登录")
        access.remove(old)
        val a = token()
        access[a] = uid
        refresh[tok!!] = uid to a
        return loginData(user(uid), a, tok)
    }

    private fun token() = UUID.randomUUID().toString().replace("-", "")
    private fun loginData(u: User, a: String, r: String) = userJson(u)
        .put("accessToken", a).put("refreshToken", r).put("accessTokenExpiresIn", 1800).put("refreshTokenExpiresIn", 604800)

    fun auth(tok: String?): User = access[tok ?: ""]?.let { users[it] } ?: fail(401, "登录状态已失效")

    fun findByName(name: String): JSONArray = name.trim().let { k ->
        arr(users.values.filter { k.isNotEmpty() && (it.nickName.contains(k, true) || it.userName.contains(k, true)) }.map(::userJson))
    }

    fun updateUser(me: User, b: JSONObject): JSONObject {
        if (b.has("nickName")) me.nickName = b.str("nickName").trim().ifEmpty { bad("昵称不能为空") }
        if (b.has("signature")) me.signature = b.str("signature")
        if (b.has("sex")) me.sex = b.optInt("sex")
        if (b.has("headImage")) me.headImage = b.str("headImage")
        if (b.has("headImageThumb")) me.headImageThumb = b.str("headImageThumb")
        return userJson(me)
    }

    // ---------- friends ----------

    fun rel(a: Long, b: Long) = friends[a]?.get(b)
    fun isFriend(a: Long, b: Long) = rel(a, b)?.deleted == false

    private fun friendJson(fid: Long, r: FriendRel) = user(fid).let { u ->
        obj("id" to fid, "userName" to u.userName, "nickName" to u.nickName, "remarkName" to r.remarkName, "headImage" to u.headImage,
            "headImageThumb" to u.headImageThumb, "signature" to u.signature, "isDnd" to r.isDnd, "deleted" to r.deleted, "online" to online(fid))
    }

    fun friendList(me: User) = arr(friends[me.id].orEmpty().map { (fid, r) -> friendJson(fid, r) })
    fun friendFind(me: User, fid: Long) = friendJson(fid, rel(me.id, fid) ?: fail(404, "对方不是你的好友"))

    fun friendSettings(me: User, fid: Long): JSONObject =
        (rel(me.id, fid) ?: fail(404, "对方不是你的好友")).let { obj("friendId" to fid, "remarkName" to it.remarkName, "isDnd" to it.isDnd) }

    fun updateFriendSettings(me: User, fid: Long, b: JSONObject): JSONObject {
        val r = rel(me.id, fid) ?: fail(404, "对方不是你的好友")
        if (b.has("remarkName")) r.remarkName = b.str("remarkName").trim()
        if (b.has("isDnd")) r.isDnd = b.optBoolean("isDnd")
        return friendSettings(me, fid)
    }

    fun deleteFriend(me: User, fid: Long): Any? {
        if (!isFriend(me.id, fid)) bad("对方不是你的好友")
        rel(me.id, fid)!!.deleted = true
        rel(fid, me.id)?.deleted = true
        return null
    }

    private fun reqJson(r: FriendReq, viewer: Long) = user(if (r.fromId == viewer) r.toId else r.fromId).let { o ->
        obj("id" to r.id, "status" to r.status, "fromUserId" to r.fromId, "toUserId" to r.toId, "userId" to o.id, "userName" to o.userName,
            "nickName" to o.nickName, "headImage" to o.headImage, "headImageThumb" to o.headImageThumb, "createdTime" to r.createdAt)
    }

    fun sendFriendRequest(me: User, b: JSONObject): JSONObject {
        val t = users.values.firstOrNull { it.userName == b.str("targetUserName").trim() } ?: bad("用户不存在")
        if (t.id == me.id) bad("不能添加自己为好友")
        if (isFriend(me.id, t.id)) bad("对方已经是你的好友")
        val r = requests.values.firstOrNull { it.fromId == me.id && it.toId == t.id && it.status == "PENDING" }
            ?: FriendReq(next("friendReq"), me.id, t.id, "PENDING", now()).also { requests[it.id] = it }
        return reqJson(r, me.id)
    }

    fun friendRequests(me: User, box: String?, status: String?) = arr(requests.values.reversed().filter {
        (if (box == "out") it.fromId else it.toId) == me.id && (status.isNullOrBlank() || it.status.equals(status.trim(), true))
    }.map { reqJson(it, me.id) })

    fun answerFriendRequest(me: User, id: Long, accept: Boolean): JSONObject {
        val r = requests[id] ?: fail(404, "好友申请不存在")
        if (r.toId != me.id) fail(403, "无权处理该申请")
        if (r.status != "PENDING") bad("该申请已处理")
        r.status = if (accept) "ACCEPTED" else "REJECTED"
        if (accept) {
            for ((x, y) in listOf(r.fromId to r.toId, r.toId to r.fromId)) {
                friends.getOrPut(x) { LinkedHashMap() }.getOrPut(y) { FriendRel() }.deleted = false
            }
            requests.values.filter { it.status == "PENDING" && it.fromId == r.toId && it.toId == r.fromId }
                .forEach { it.status = "ACCEPTED" }
        }
        return reqJson(r, me.id)
    }

    // ---------- groups ----------

    fun group(id: Long) = groups[id] ?: fail(404, "群聊不存在")

    /** Read access: current or former members. */
    fun seenGroup(me: User, gid: Long) = group(gid).also { if (it.members[me.id] == null) fail(403, "你不是该群成员") }

    /** Write access: current members of a group that is not dissolved. */
    fun activeGroup(me: User, gid: Long) = group(gid).also {
        if (it.dissolved) bad("群聊已解散")
        if (!it.isMember(me.id)) fail(403, "你已不在该群聊中")
    }

    fun groupJson(g: Group, me: User) = (g.members[me.id] ?: Member(me.id, quit = true)).let { m ->
        obj("id" to g.id, "name" to g.name, "ownerId" to g.ownerId, "headImage" to g.headImage, "headImageThumb" to g.headImageThumb,
            "notice" to g.notice, "remarkGroupName" to m.remarkGroupName, "remarkNickName" to m.remarkNickName, "isDnd" to m.isDnd,
            "quit" to m.quit, "dissolve" to g.dissolved, "memberCount" to g.members.values.count { !it.quit })
    }

    fun createGroup(me: User, b: JSONObject): JSONObject {
        val g = Group(next("group"), b.str("name").trim().ifEmpty { bad("群名称不能为空") }, me.id)
        g.members[me.id] = Member(me.id)
        groups[g.id] = g
        return groupJson(g, me)
    }

    fun groupList(me: User) = arr(groups.values.filter { it.members.containsKey(me.id) }.map { groupJson(it, me) })

    fun groupMembers(me: User, gid: Long): JSONArray = seenGroup(me, gid).let { g ->
        arr(g.members.values.map { m ->
            val u = user(m.userId)
            obj("userId" to u.id, "groupId" to g.id, "nickName" to u.nickName, "remarkNickName" to m.remarkNickName,
                "showNickName" to m.remarkNickName.ifEmpty { u.nickName }, "headImage" to u.headImage, "headImageThumb" to u.headImageThumb,
                "isAdmin" to (u.id == g.ownerId), "online" to online(u.id), "muted" to false, "quit" to m.quit)
        })
    }

    fun invite(me: User, b: JSONObject): Any? {
        val g = activeGroup(me, b.optLong("groupId"))
        val ids = longs(b.optJSONArray("friendIds")).ifEmpty { bad("请选择要邀请的好友") }
        ids.firstOrNull { !isFriend(me.id, it) }?.let { bad("${users[it]?.nickName ?: it} 不是你的好友") }
        ids.forEach { g.members.getOrPut(it) { Member(it) }.quit = false }
        return null
    }

    fun removeMembers(me: User, b: JSONObject): Any? {
        val g = activeGroup(me, b.optLong("groupId"))
        if (g.ownerId != me.id) fail(403, "只有群主可以移除成员")
        val ids = longs(b.optJSONArray("userIds")).ifEmpty { bad("请选择要移除的成员") }
        if (me.id in ids) bad("不能移除群主")
        ids.forEach { g.members[it]?.quit = true }
        return null
    }

    fun quitGroup(me: User, gid: Long): Any? {
        val g = activeGroup(me, gid)
        if (g.ownerId == me.id) bad("群主不能退群，请解散群聊")
        g.members[me.id]!!.quit = true
        return null
    }

    fun dissolveGroup(me: User, gid: Long): Any? {
        val g = activeGroup(me, gid)
        if (g.ownerId != me.id) fail(403, "只有群主可以解散群聊")
        g.dissolved = true
        return null
    }

    /** Group-wide fields may differ from the stored ones only for the owner; remarks are the caller's own. */
    fun modifyGroup(me: User, b: JSONObject): JSONObject {
        val g = activeGroup(me, if (b.has("id")) b.optLong("id") else b.optLong("groupId"))
        val cur = mapOf("name" to g.name, "headImage" to g.headImage, "headImageThumb" to g.headImageThumb, "notice" to g.notice)
        val changed = cur.keys.filter { b.has(it) && b.str(it) != cur[it] }
        if (changed.isNotEmpty() && g.ownerId != me.id) fail(403, "只有群主可以修改群资料")
        if ("name" in changed && b.str("name").isBlank()) bad("群名称不能为空")
        for (k in changed) when (k) {
            "name" -> g.name = b.str(k).trim()
            "headImage" -> g.headImage = b.str(k)
            "headImageThumb" -> g.headImageThumb = b.str(k)
            "notice" -> g.notice = b.str(k)
        }
        val m = g.members[me.id]!!
        if (b.has("remarkGroupName")) m.remarkGroupName = b.str("remarkGroupName").trim()
        if (b.has("remarkNickName")) m.remarkNickName = b.str("remarkNickName").trim()
        return groupJson(g, me)
    }

    fun groupDnd(me: User, b: JSONObject) =
        activeGroup(me, b.optLong("groupId")).also { it.members[me.id]!!.isDnd = b.optBoolean("isDnd") }.let { groupJson(it, me) }

    // ---------- messages ----------

    private fun key(uid: Long, group: Boolean, target: Long) = "$uid:${if (group) 'G' else 'P'}:$target"

    private fun readers(m: Msg): List<Long> = groups[m.groupId]?.members?.keys.orEmpty()
        .filter { it != m.sendId && (readPos[key(it, true, m.groupId)] ?: 0) >= m.id }

    fun msgJson(m: Msg): JSONObject {
        val readed = if (m.groupId != 0L) readers(m).size
        else if ((readPos[key(m.recvId, false, m.sendId)] ?: 0) >= m.id) 1 else 0
        return obj("id" to m.id, "localId" to m.localId, "type" to m.type, "content" to m.content, "sendId" to m.sendId,
            "recvId" to m.recvId, "groupId" to m.groupId, "seqNo" to m.id, "sendTime" to m.sendTime, "status" to m.status,
            "readedCount" to readed).apply { if (m.groupId != 0L) put("atUserIds", arr(m.atUserIds)).put("receipt", m.receipt) }
    }

    fun push(uid: Long, cmd: Int, data: JSONObject) =
        obj("cmd" to cmd, "data" to data).toString().let { f -> sockets[uid]?.toList()?.forEach { it.send(f) } }

    private fun others(g: Group, me: Long) = g.members.values.filter { !it.quit && it.userId != me }.map { it.userId }

    /** Returns the stored message and whether it is new (a repeated localId from the same sender is not). */
    private fun store(me: User, b: JSONObject, recvId: Long, groupId: Long): Pair<Msg, Boolean> {
        val localId = b.optLong("localId")
        val lk = "${me.id}:$localId"
        if (localId != 0L) byLocalId[lk]?.let { return msgs.getValue(it) to false }
        val content = b.str("content")
        if (content.isEmpty()) bad("消息内容不能为空")
        val m = Msg(next("msg"), localId, b.optInt("type", 0), content, me.id, recvId, groupId, now(),
            if (groupId != 0L) longs(b.optJSONArray("atUserIds")) else emptyList(), groupId != 0L && b.optBoolean("receipt"))
        msgs[m.id] = m
        if (localId != 0L) byLocalId[lk] = m.id
        return m to true
    }

    fun sendPrivate(me: User, b: JSONObject): JSONObject {
        val to = b.optLong("recvId")
        if (!isFriend(me.id, to)) bad("对方不是你的好友")
        val (m, fresh) = store(me, b, to, 0)
        if (fresh) push(to, 3, msgJson(m))
        return msgJson(m)
    }

    fun sendGroup(me: User, b: JSONObject): JSONObject {
        val g = activeGroup(me, b.optLong("groupId"))
        val (m, fresh) = store(me, b, 0, g.id)
        if (fresh) others(g, me.id).forEach { push(it, 4, msgJson(m)) }
        return msgJson(m)
    }

    fun offline(me: User, minId: Long, group: Boolean): JSONArray = arr(
        msgs.tailMap(minId, false).values.asSequence().filter { m ->
            if (group) m.groupId != 0L && groups[m.groupId]?.isMember(me.id) == true &&
                m.id > (hiddenUpTo[key(me.id, true, m.groupId)] ?: 0)
            else m.groupId == 0L && (m.sendId == me.id || m.recvId == me.id) &&
                m.id > (hiddenUpTo[key(me.id, false, if (m.sendId == me.id) m.recvId else m.sendId)] ?: 0)
        }.take(50).map(::msgJson).toList()
    )

    fun markRead(me: User, group: Boolean, target: Long, messageId: Long): Any? {
        if (messageId <= 0) bad("messageId无效")
        if (group) seenGroup(me, target) else user(target)
        val k = key(me.id, group, target)
        readPos[k] = maxOf(readPos[k] ?: 0, messageId)
        return null
    }

    fun readedUsers(me: User, gid: Long, messageId: Long): JSONArray =
        seenGroup(me, gid).let { arr(readers(msgs[messageId]?.takeIf { it.groupId == gid } ?: fail(404, "消息不存在"))) }

    private fun ownMsg(me: User, id: Long, group: Boolean): Msg {
        val m = msgs[id]?.takeIf { (it.groupId != 0L) == group } ?: fail(404, "消息不存在")
        if (m.sendId != me.id) fail(403, "只能操作自己发送的消息")
        if (m.status == 2) bad("消息已撤回")
        return m
    }

    private fun notice(m: Msg, type: Int, content: String) {
        val data = obj("type" to type, "sendId" to m.sendId, "recvId" to m.recvId, "groupId" to m.groupId, "content" to content, "sendTime" to now())
        if (m.groupId == 0L) push(m.recvId, 3, data)
        else groups[m.groupId]?.let { g -> others(g, m.sendId).forEach { push(it, 4, data) } }
    }

    fun recall(me: User, id: Long, group: Boolean): JSONObject {
        val m = ownMsg(me, id, group)
        val original = msgJson(m).toString()
        m.status = 2
        notice(m, 10, original)
        return msgJson(m)
    }

    fun edit(me: User, id: Long, group: Boolean, b: JSONObject): JSONObject {
        val content = b.str("content").ifEmpty { bad("消息内容不能为空") }
        val m = ownMsg(me, id, group)
        m.content = content
        notice(m, 13, obj("messageId" to m.id, "content" to content).toString())
        return msgJson(m)
    }

    fun deleteChat(me: User, group: Boolean, b: JSONObject): Any? {
        val chatId = b.optLong("chatId").takeIf { it > 0 } ?: bad("chatId无效")
        if (group) seenGroup(me, chatId) else user(chatId)
        hiddenUpTo[key(me.id, group, chatId)] = if (msgs.isEmpty()) 0 else msgs.lastKey()
        return null
    }
}
