// Stand-in for the app's IM server (REST, WebSocket, file host) and the H5 update server, for tests
// and the demo launcher. This file: uploads, finance, red packets, calls, real-name, news and H5 offers.
package com.cylelio.im.stub

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

internal const val FILE_BASE = "https://files.alpha.example"
internal const val CHUNK_SIZE = 64 * 1024
private const val MAX_UPLOAD = 600L * 1024 * 1024
private const val CHECKIN_REWARD = 100L
private val CHANNELS = listOf(Triple(1L, "支付宝", "ALIPAY"), Triple(2L, "微信支付", "WECHAT"))
private val RTC_TYPES = mapOf(
    "call" to 100, "accept" to 101, "reject" to 102, "cancel" to 103, "failed" to 104, "hangup" to 105, "candidate" to 106, "ringing" to 107,
)
private val TURN_SECRET = "im-stub-turn-secret".toByteArray()

internal class Upload(val ownerId: Long, val mediaType: String, val fileName: String, val contentType: String, val size: Long, val total: Int) {
    val parts = HashMap<Int, ByteArray>()
}

internal class Media(val ownerId: Long, val kind: String, val path: String)
internal class Card(val id: Long, val userId: Long, var bankName: String, var cardNumber: String, var holderName: String, val createdAt: Long)
internal class Packet(
    val id: Long, val sendId: Long, val groupId: Long, val recvId: Long, val total: Long, val greeting: String,
    val parts: MutableList<Long>, val createdAt: Long,
) {
    val count = parts.size
    val grabs = ArrayList<JSONObject>()
}
internal class RtcCall(val callerId: Long, val calleeId: Long, val mode: String, val offer: String, val createdAt: Long, var accepted: Boolean = false)
internal class FormPart(val fileName: String?, val contentType: String, val bytes: ByteArray)

// ---------- files and uploads ----------

private fun extOf(fileName: String, contentType: String): String =
    fileName.substringAfterLast('.', "").lowercase().takeIf { it.matches(Regex("[a-z0-9]{1,8}")) } ?: when {
        "png" in contentType -> "png"
        "jpeg" in contentType || "jpg" in contentType -> "jpg"
        "gif" in contentType -> "gif"
        "webp" in contentType -> "webp"
        "wav" in contentType -> "wav"
        "mp4" in contentType -> "mp4"
        else -> "bin"
    }

internal fun StubState.storeFile(dir: String, fileName: String, contentType: String, bytes: ByteArray): String {
    val path = "$dir/${next("file")}.${extOf(fileName, contentType)}"
    files[path] = StoredFile(bytes, contentType.ifBlank { "application/octet-stream" })
    return path
}

internal fun parseMultipart(contentType: String?, body: ByteArray): Map<String, FormPart> {
    val boundary = contentType?.toMediaTypeOrNull()?.parameter("boundary") ?: bad("需要 multipart/form-data 请求")
    val out = HashMap<String, FormPart>()
    val reader = MultipartReader(Buffer().write(body), boundary)
    while (true) {
        val part = reader.nextPart() ?: break
        val cd = part.headers["Content-Disposition"].orEmpty()
        val name = Regex("(?:^|;)\\s*name=\"([^\"]*)\"").find(cd)?.groupValues?.get(1) ?: continue
        val fileName = Regex("filename=\"([^\"]*)\"").find(cd)?.groupValues?.get(1)
        out[name] = FormPart(fileName, part.headers["Content-Type"].orEmpty(), part.body.readByteArray())
    }
    return out
}

internal fun StubState.initUpload(me: User, b: JSONObject): JSONObject {
    val size = if (b.has("size")) b.optLong("size", -1) else -1
    if (size < 0) bad("文件大小无效")
    if (size > MAX_UPLOAD) bad("文件过大")
    val total = ((size + CHUNK_SIZE - 1) / CHUNK_SIZE).toInt()
    val id = UUID.randomUUID().toString()
    uploads[id] = Upload(me.id, b.str("mediaType"), b.str("fileName").ifBlank { "file" }, b.str("contentType"), size, total)
    return obj("uploadId" to id, "chunkSize" to CHUNK_SIZE, "totalChunks" to total)
}

private fun StubState.upload(me: User, id: String?): Upload =
    (uploads[id ?: ""] ?: fail(404, "上传任务不存在")).also { if (it.ownerId != me.id) fail(403, "无权操作该上传任务") }

internal fun StubState.putPart(me: User, id: String?, index: Int?, bytes: ByteArray): JSONObject {
    val u = upload(me, id)
    if (index == null || index !in 0 until u.total) bad("分片序号无效")
    if (bytes.size.toLong() != minOf(CHUNK_SIZE.toLong(), u.size - index.toLong() * CHUNK_SIZE)) bad("分片大小不符")
    u.parts[index] = bytes
    return obj("uploadId" to id, "index" to index, "received" to u.parts.size)
}

internal fun StubState.completeUpload(me: User, id: String?): JSONObject {
    val u = upload(me, id)
    if (u.parts.size != u.total || u.parts.values.sumOf { it.size.toLong() } != u.size) bad("分片不完整")
    val bytes = ByteArrayOutputStream().apply { (0 until u.total).forEach { write(u.parts.getValue(it)) } }.toByteArray()
    uploads.remove(id)
    val url = "$FILE_BASE/${storeFile("media", u.fileName, u.contentType, bytes)}"
    return obj("url" to url, "originUrl" to url, "thumbUrl" to url, "fileName" to u.fileName, "size" to u.size,
        "contentType" to u.contentType, "mediaType" to u.mediaType)
}

private fun filePart(parts: Map<String, FormPart>) = parts["file"]?.takeIf { it.bytes.isNotEmpty() } ?: bad("缺少文件")

internal fun StubState.uploadAudio(parts: Map<String, FormPart>): String =
    filePart(parts).let { storeFile("media", it.fileName ?: "audio.wav", it.contentType.ifBlank { "audio/wav" }, it.bytes) }

internal fun StubState.uploadMedia(me: User, kind: String, dir: String, parts: Map<String, FormPart>): JSONObject {
    val f = filePart(parts)
    val path = storeFile(dir, f.fileName ?: "file", f.contentType, f.bytes)
    val id = "m${next("media")}"
    media[id] = Media(me.id, kind, path)
    return obj("mediaId" to id, "url" to "$FILE_BASE/$path", "kind" to kind, "size" to f.bytes.size)
}

private fun StubState.ownMedia(me: User, id: String, kindPrefix: String) =
    media[id]?.takeIf { it.ownerId == me.id && it.kind.startsWith(kindPrefix) }

// ---------- finance ----------

internal fun page(all: List<JSONObject>, pageArg: String?, sizeArg: String?): JSONObject {
    val page = pageArg?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    val size = sizeArg?.toIntOrNull()?.coerceIn(1, 100) ?: 20
    val from = ((page - 1).toLong() * size).coerceAtMost(all.size.toLong()).toInt()
    return obj("list" to arr(all.subList(from, minOf(all.size, from + size))), "total" to all.size, "page" to page, "pageSize" to size)
}

internal fun StubState.credit(u: User, delta: Long, type: String, remark: String) {
    u.balance += delta
    ledger.add(u.id to obj("id" to next("ledger"), "type" to type, "amountCents" to delta, "balanceAfterCents" to u.balance,
        "remark" to remark, "createdAt" to now()))
}

internal fun wallet(me: User) = obj("balanceCents" to me.balance, "frozenCents" to 0L, "currency" to "CNY",
    "checkedInToday" to (me.checkinDay == LocalDate.now()), "paymentPasswordSet" to (me.payPassword != null))

internal fun StubState.checkin(me: User): JSONObject {
    if (me.checkinDay == LocalDate.now()) bad("今日已签到")
    me.checkinDay = LocalDate.now()
    credit(me, CHECKIN_REWARD, "CHECKIN", "每日签到")
    return obj("rewardCents" to CHECKIN_REWARD, "balanceCents" to me.balance)
}

internal fun StubState.ledgerPage(me: User, p: String?, s: String?) =
    page(ledger.filter { it.first == me.id }.map { it.second }.reversed(), p, s)

private fun mask(s: String) = if (s.length <= 4) s else "*".repeat(s.length - 4) + s.takeLast(4)
private fun cardJson(c: Card) = obj("id" to c.id, "bankName" to c.bankName, "cardNumber" to mask(c.cardNumber),
    "last4" to c.cardNumber.takeLast(4), "holderName" to c.holderName, "createdAt" to c.createdAt)

internal fun StubState.bankCards(me: User) = arr(cards.values.filter { it.userId == me.id }.map(::cardJson))
internal fun StubState.card(me: User, id: String) =
    id.toLongOrNull()?.let { cards[it] }?.takeIf { it.userId == me.id } ?: fail(404, "银行卡不存在")

/** Validates and applies the keys present in [b]; with [c] null all three are required. */
internal fun StubState.saveCard(me: User, c: Card?, b: JSONObject): JSONObject {
    fun field(k: String, msg: String, check: (String) -> Boolean): String? {
        if (c != null && !b.has(k)) return null
        val v = b.str(k).trim().let { if (k == "cardNumber") it.replace(Regex("[\\s-]"), "") else it }
        return v.takeIf(check) ?: bad(msg)
    }
    val bank = field("bankName", "请填写开户银行") { it.isNotEmpty() }
    val number = field("cardNumber", "银行卡号格式不正确") { it.matches(Regex("\\d{12,19}")) }
    val holder = field("holderName", "请填写持卡人姓名") { it.isNotEmpty() }
    val card = c ?: Card(next("card"), me.id, bank!!, number!!, holder!!, now()).also { cards[it.id] = it }
    bank?.let { card.bankName = it }
    number?.let { card.cardNumber = it }
    holder?.let { card.holderName = it }
    return cardJson(card)
}

internal fun StubState.setPaymentPassword(me: User, b: JSONObject): JSONObject {
    if (b.str("currentAccountPassword") != me.password) bad("登录密码错误")
    val pw = b.str("newPaymentPassword")
    if (!pw.matches(Regex("\\d{6}"))) bad("支付密码须为6位数字")
    me.payPassword = pw
    return obj("set" to true)
}

internal fun rechargeChannels() = arr(CHANNELS.map {
    obj("id" to it.first, "name" to it.second, "type" to it.third, "minAmountCents" to 100L, "maxAmountCents" to 5_000_000L, "enabled" to true)
})
private fun channel(id: Long) = CHANNELS.firstOrNull { it.first == id }

internal fun channelQr(id: String) = (id.toLongOrNull()?.let(::channel) ?: fail(404, "充值渠道不存在"))
    .let { obj("channelId" to it.first, "name" to it.second, "qrUrl" to "$FILE_BASE/finance/qr/channel-${it.first}.png") }

internal fun StubState.seedChannelQrs() = CHANNELS.forEach { c ->
    files["finance/qr/channel-${c.first}.png"] = StoredFile(qrPng("${c.third}:${c.first}"), "image/png")
}

internal fun StubState.submitRecharge(me: User, b: JSONObject): JSONObject {
    val c = channel(b.optLong("channelId")) ?: bad("充值渠道不存在")
    val amount = b.optLong("amountCents")
    if (amount < 100 || amount > 5_000_000) bad("充值金额需在1.00-50000.00元之间")
    val proof = ownMedia(me, b.str("proofMediaId"), "recharge-proof") ?: bad("充值凭证无效")
    return obj("id" to next("recharge"), "status" to "PENDING", "amountCents" to amount, "channelId" to c.first, "channelName" to c.second,
        "proofMediaId" to b.str("proofMediaId"), "proofUrl" to "$FILE_BASE/${proof.path}", "remark" to b.str("remark"), "createdAt" to now(),
    ).also { recharges.add(me.id to it) }
}

internal fun records(all: List<Pair<Long, JSONObject>>, me: User, status: String?, p: String?, s: String?) = page(
    all.filter { it.first == me.id && (status.isNullOrBlank() || it.second.optString("status").equals(status.trim(), true)) }
        .map { it.second }.reversed(), p, s,
)

internal fun withdrawalPolicy() = obj("minAmountCents" to 100L, "maxAmountCents" to 5_000_000L, "feeCents" to 0L, "feeRate" to 0,
    "payoutMethods" to arr(listOf("BANK", "QR")))

internal fun StubState.submitWithdrawal(me: User, b: JSONObject): JSONObject {
    val method = b.str("payoutMethod").trim().uppercase()
    val rec = obj("id" to 0L, "status" to "PENDING", "payoutMethod" to method)
    when (method) {
        "BANK" -> card(me, b.str("bankCardId").ifBlank { bad("请选择银行卡") })
            .let { rec.put("bankCardId", it.id).put("bankName", it.bankName).put("cardNumber", mask(it.cardNumber)) }
        "QR" -> ownMedia(me, b.str("payoutQrMediaId"), "withdraw-payout-qr")
            ?.let { rec.put("payoutQrMediaId", b.str("payoutQrMediaId")).put("payoutQrUrl", "$FILE_BASE/${it.path}") }
            ?: bad("收款码无效")
        else -> bad("不支持的提现方式")
    }
    val amount = b.optLong("amountCents")
    if (amount < 100 || amount > 5_000_000) bad("提现金额需在1.00-50000.00元之间")
    val pw = me.payPassword ?: bad("请先设置支付密码")
    if (b.str("paymentPassword") != pw) bad("支付密码错误")
    if (amount > me.balance) bad("余额不足")
    credit(me, -amount, "WITHDRAW", "提现")
    withdrawals.add(me.id to rec.put("id", next("withdrawal")).put("amountCents", amount).put("feeCents", 0L)
        .put("actualAmountCents", amount).put("createdAt", now()))
    return rec
}

// ---------- red packets ----------

private fun split(total: Long, count: Int): MutableList<Long> {
    val spare = total - count
    val cuts = listOf(0L) + (1 until count).map { Random.nextLong(0, spare + 1) }.sorted() + spare
    return (0 until count).map { cuts[it + 1] - cuts[it] + 1 }.shuffled().toMutableList()
}

internal fun StubState.sendPacket(me: User, b: JSONObject): JSONObject {
    val total = b.optLong("totalAmountCents")
    val count = b.optInt("count", 1)
    if (count !in 1..100) bad("红包个数需在1-100之间")
    if (total < count) bad("红包金额不足以分配")
    val groupId = if (b.isNull("groupId")) 0L else activeGroup(me, b.optLong("groupId")).id
    val recvId = if (groupId != 0L) 0L else b.optLong("recvId").takeIf { isFriend(me.id, it) } ?: bad("对方不是你的好友")
    if (total > me.balance) bad("余额不足")
    credit(me, -total, "RED_PACKET_SEND", "发红包")
    val p = Packet(next("packet"), me.id, groupId, recvId, total, b.str("greeting").ifBlank { "恭喜发财，大吉大利" }, split(total, count), now())
    packets[p.id] = p
    return obj("packetId" to p.id.toString(), "totalAmountCents" to total, "count" to count, "greeting" to p.greeting,
        "groupId" to groupId, "recvId" to recvId, "balanceCents" to me.balance, "createdAt" to p.createdAt)
}

private fun StubState.packet(id: String) = id.toLongOrNull()?.let { packets[it] } ?: fail(404, "红包不存在")

internal fun StubState.grabPacket(me: User, id: String): JSONObject {
    val p = packet(id)
    if (p.groupId != 0L) { if (groups[p.groupId]?.isMember(me.id) != true) fail(403, "你不在该群聊中") }
    else if (me.id != p.recvId) fail(403, "这个红包不是发给你的")
    if (p.grabs.any { it.optLong("userId") == me.id }) bad("已领取")
    if (p.parts.isEmpty()) bad("红包已被领完")
    val amount = p.parts.removeAt(0)
    credit(me, amount, "RED_PACKET_GRAB", "领取红包")
    p.grabs.add(obj("userId" to me.id, "nickName" to me.nickName, "amountCents" to amount, "time" to now()))
    return obj("packetId" to p.id.toString(), "amountCents" to amount, "balanceCents" to me.balance, "remainingCount" to p.parts.size)
}

internal fun StubState.packetDetail(me: User, id: String): JSONObject {
    val p = packet(id)
    val visible = me.id == p.sendId || me.id == p.recvId || groups[p.groupId]?.members?.containsKey(me.id) == true
    if (!visible) fail(403, "无权查看该红包")
    return obj("packetId" to p.id.toString(), "sendId" to p.sendId, "senderNickName" to user(p.sendId).nickName, "greeting" to p.greeting,
        "totalAmountCents" to p.total, "count" to p.count, "remainingCount" to p.parts.size, "remainingAmountCents" to p.parts.sum(),
        "groupId" to p.groupId, "recvId" to p.recvId, "createdAt" to p.createdAt, "grabs" to arr(p.grabs))
}

// ---------- calls ----------

/** Time-limited TURN credentials in the usual REST style: username "expiry:userId", credential base64(HMAC-SHA1). */
internal fun iceServers(me: User): JSONArray {
    val name = "${now() / 1000 + 86400}:${me.id}"
    val mac = Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(TURN_SECRET, "HmacSHA1")) }
    return arr(listOf(
        obj("urls" to arr(listOf("stun:turn.alpha.example:3478"))),
        obj("urls" to arr(listOf("turn:turn.alpha.example:3478?transport=udp", "turn:turn.alpha.example:3478?transport=tcp")),
            "username" to name, "credential" to Base64.getEncoder().encodeToString(mac.doFinal(name.toByteArray()))),
    ))
}

private fun StubState.callOf(a: Long, b: Long) =
    calls.firstOrNull { (it.callerId == a && it.calleeId == b) || (it.callerId == b && it.calleeId == a) }

internal fun StubState.pendingCall(me: User): JSONObject? = calls.firstOrNull { it.calleeId == me.id && !it.accepted }?.let {
    obj("type" to 100, "sendId" to it.callerId, "recvId" to me.id, "mode" to it.mode, "content" to it.offer, "sendTime" to it.createdAt,
        "nickName" to user(it.callerId).nickName)
}

/** Relays a call signal to the peer as cmd 3 and tracks whether a call between the two is open. */
internal fun StubState.rtc(me: User, action: String, q: (String) -> String?, body: JSONObject): JSONObject {
    val peer = q("uid")?.toLongOrNull()?.let { users[it] } ?: bad("对方用户不存在")
    if (peer.id == me.id) bad("不能和自己通话")
    var call = callOf(me.id, peer.id)
    if (action == "heartbeat") return call?.let { obj("alive" to true) } ?: bad("通话已结束")
    val type = RTC_TYPES[action] ?: fail(404, "接口不存在")
    val extras = listOf("reason", "stage", "detail").mapNotNull { k -> q(k)?.let { k to it } }
    val content = JSONObject(body.toString()).apply { extras.forEach { (k, v) -> put(k, v) } }.toString()
    when (action) {
        "call" -> {
            calls.firstOrNull { it !== call && (me.id in setOf(it.callerId, it.calleeId)) }?.let { bad("你正在通话中") }
            calls.firstOrNull { it !== call && (peer.id in setOf(it.callerId, it.calleeId)) }?.let { bad("对方忙线中") }
            calls.remove(call)
            call = RtcCall(me.id, peer.id, q("mode").orEmpty(), content, now()).also { calls.add(it) }
        }
        "accept" -> {
            if (call == null || call.calleeId != me.id || call.accepted) bad("通话已结束")
            call.accepted = true
        }
        "reject", "cancel", "hangup", "failed" -> calls.remove(call)
    }
    val data = obj("type" to type, "sendId" to me.id, "recvId" to peer.id, "mode" to (q("mode") ?: call?.mode ?: ""),
        "content" to content, "sendTime" to now())
    push(peer.id, 3, data.apply { extras.forEach { (k, v) -> put(k, v) } })
    return obj("type" to type, "sendId" to me.id, "recvId" to peer.id)
}

// ---------- real-name ----------

internal fun StubState.realnameSelf(me: User) = realname[me.id] ?: obj("status" to "NOT_SUBMITTED")

internal fun StubState.submitRealname(me: User, b: JSONObject): JSONObject {
    val name = b.str("realName").trim().ifEmpty { bad("请填写真实姓名") }
    val idNo = b.str("idCardNumber").trim().uppercase()
    if (!idNo.matches(Regex("[0-9A-Z]{6,20}"))) bad("身份证号码格式不正确")
    val (front, back) = b.str("frontMediaId") to b.str("backMediaId")
    if (ownMedia(me, front, "realname") == null || ownMedia(me, back, "realname") == null) bad("证件照片无效，请重新上传")
    if (realname[me.id]?.optString("status") in setOf("PENDING", "APPROVED")) bad("实名认证已提交，请勿重复提交")
    return obj("status" to "PENDING", "realName" to name, "idCardNumber" to mask(idNo), "frontMediaId" to front, "backMediaId" to back,
        "submittedAt" to now()).also { realname[me.id] = it }
}

// ---------- news ----------

internal val NEWS: List<JSONObject> by lazy {
    val text = ImStub::class.java.getResourceAsStream("/news.json")?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "[]"
    JSONArray(text).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
}

internal fun newsPage(p: String?, s: String?) = page(NEWS.map { JSONObject(it.toString()).apply { remove("content") } }, p, s)
internal fun newsDetail(id: String) = NEWS.firstOrNull { it.optString("id") == id }?.let { JSONObject(it.toString()) }
    ?: fail(404, "资讯不存在")

// ---------- H5 offer ----------

internal fun defaultH5Manifest() = obj("version" to 0, "minVersionCode" to 0, "url" to "", "sha256" to "")

internal fun sha256Hex(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

internal fun StubState.offerH5(version: Int, files: Map<String, String>, minVersionCode: Int, sha256Override: String?) {
    val zip = ByteArrayOutputStream().also { bo ->
        ZipOutputStream(bo).use { z ->
            files.forEach { (name, text) ->
                z.putNextEntry(ZipEntry(name).apply { time = 315_532_800_000L })
                z.write(text.toByteArray())
                z.closeEntry()
            }
        }
    }.toByteArray()
    val path = "/h5/bundle-$version.zip"
    h5Zip = path to zip
    h5Manifest = obj("version" to version, "minVersionCode" to minVersionCode, "url" to "https://h5-update.example$path",
        "sha256" to (sha256Override ?: sha256Hex(zip)))
}

// ---------- a QR-like PNG, written by hand ----------

internal fun qrPng(payload: String, modules: Int = 25, scale: Int = 8): ByteArray {
    // Every module outside the three corner finder squares is a pseudo-random bit seeded from the
    // payload's hash, so the same payload always gives the same picture, but unlike a real QR code
    // the image encodes no readable payload and has no timing or format patterns and no error
    // correction.
    val rnd = Random(payload.hashCode())
    val grid = Array(modules) { BooleanArray(modules) { rnd.nextBoolean() } }
    for ((ox, oy) in listOf(0 to 0, modules - 7 to 0, 0 to modules - 7)) for (y in 0 until 7) for (x in 0 until 7) {
        grid[oy + y][ox + x] = x == 0 || y == 0 || x == 6 || y == 6 || (x in 2..4 && y in 2..4)
    }
    // The grid sits inside a two-module white border on each side, half the four-module quiet zone
    // that a QR code calls for.
    val side = (modules + 4) * scale
    val raw = ByteArrayOutputStream()
    for (y in 0 until side) {
        raw.write(0)
        for (x in 0 until side) raw.write(if (grid.getOrNull(y / scale - 2)?.getOrNull(x / scale - 2) == true) 0 else 255)
    }
    val out = ByteArrayOutputStream()
    val data = DataOutputStream(out)
    fun chunk(type: String, body: ByteArray) {
        data.writeInt(body.size)
        val tb = type.toByteArray() + body
        data.write(tb)
        data.writeInt(CRC32().apply { update(tb) }.value.toInt())
    }
    data.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
    chunk("IHDR", ByteArrayOutputStream().also { DataOutputStream(it).apply { writeInt(side); writeInt(side); write(byteArrayOf(8, 0, 0, 0, 0)) } }.toByteArray())
    chunk("IDAT", ByteArrayOutputStream().also { DeflaterOutputStream(it).use { d -> d.write(raw.toByteArray()) } }.toByteArray())
    chunk("IEND", ByteArray(0))
    return out.toByteArray()
}
