// Stand-in for the app's IM server (REST, WebSocket, file host) and the H5 update server, for tests
// and the demo launcher. This file: the TLS MockWebServer on port 443 of the address that the hosts
// file gives im.alpha.example, host routing, the REST route table, the /im WebSocket and the
// controls a test can call.
package com.cylelio.im.stub

import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONObject

/** One REST call: path segments after /api, query, lazily parsed JSON body and lazily authenticated caller. */
internal class Req(val raw: RecordedRequest, val url: HttpUrl, private val st: StubState) {
    val method: String = raw.method ?: "GET"
    val bytes: ByteArray = raw.body.readByteArray()
    private val segs = url.pathSegments.drop(1).filter { it.isNotEmpty() }
    var args: List<String> = emptyList()
        private set
    val body: JSONObject by lazy {
        val text = bytes.toString(Charsets.UTF_8).trim()
        if (text.isEmpty()) JSONObject() else try { JSONObject(text) } catch (e: Exception) { bad("请求体不是有效的JSON") }
    }
    val me: User by lazy { st.auth(raw.getHeader("accessToken")) }

    fun q(name: String): String? = url.queryParameter(name)
    fun qLong(name: String): Long = q(name)?.toLongOrNull() ?: bad("参数 $name 无效")
    fun id(i: Int = 0): Long = args[i].toLongOrNull() ?: fail(404, "资源不存在")
    fun isGroup(i: Int = 0): Boolean = when (args[i]) { "group" -> true; "private" -> false; else -> fail(404, "接口不存在") }

    /** Public route: matches method and pattern ("*" captures one segment). */
    fun open(m: String, pattern: String): Boolean {
        val p = pattern.split('/')
        if (m != method || p.size != segs.size || p.indices.any { p[it] != "*" && p[it] != segs[it] }) return false
        args = p.indices.filter { p[it] == "*" }.map { segs[it] }
        return true
    }

    /** Authenticated route: once matched, an unknown or stale token fails with code 401. */
    fun on(m: String, pattern: String): Boolean = open(m, pattern).also { if (it) me }

    /** Replays the first successful answer for the same caller, path and body requestId. */
    fun once(block: () -> Any?): Any? {
        val k = "${me.id}|${url.encodedPath}|${body.str("requestId").ifEmpty { return block() }}"
        return if (st.idempotent.containsKey(k)) st.idempotent[k] else block().also { st.idempotent[k] = it }
    }
}

object ImStub {
    private const val IM_HOST = "im.alpha.example"
    private val lock = Any()
    @Volatile private var started = false
    @Volatile private var server: MockWebServer? = null
    internal val state = StubState()

    /** Starts the server once per JVM; a port already bound by another copy of this class counts as running. */
    @JvmStatic
    fun start(): Unit = synchronized(lock) {
        if (started) return
        val srv = MockWebServer()
        srv.protocols = listOf(Protocol.HTTP_1_1)
        srv.useHttps(sslContext().socketFactory, false)
        srv.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        try {
            srv.start(InetAddress.getByName(IM_HOST), 443)
            server = srv
        } catch (e: BindException) {
            server = null
        }
        started = true
    }

    /**
     * Offers H5 bundle [version] built in memory from [files] (entry name → text, names used as given).
     * The manifest carries the zip's sha256 unless [sha256Override] is set.
     */
    @JvmStatic
    @JvmOverloads
    fun offerH5(version: Int, files: Map<String, String>, minVersionCode: Int = 0, sha256Override: String? = null) = control(
        "offerH5", obj("version" to version, "files" to JSONObject(files), "minVersionCode" to minVersionCode, "sha256Override" to sha256Override),
    )

    /** Back to the default manifest that offers nothing newer (version 0, no url). */
    @JvmStatic
    fun clearH5Offer() = control("clearH5", JSONObject())

    /** Adds [cents] (may be negative) to the balance of [userName], with a ledger entry of type ADJUST. */
    @JvmStatic
    fun credit(userName: String, cents: Long) = control("credit", obj("userName" to userName, "cents" to cents))

    /** Runs a control locally, or over HTTPS when another copy of this class (another classloader) owns the port. */
    private fun control(op: String, b: JSONObject) {
        val remote = synchronized(lock) { started && server == null }
        if (!remote) return applyControl(op, b)
        val req = Request.Builder().url("https://$IM_HOST/__stub/$op")
            .post(b.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        OkHttpClient().newCall(req).execute().use { r ->
            check(JSONObject(r.body!!.string()).optInt("code") == 200) { "stub control $op failed" }
        }
    }

    private fun applyControl(op: String, b: JSONObject) {
        synchronized(lock) {
            val st = state
            when (op) {
                "offerH5" -> {
                    val f = b.getJSONObject("files").let { o -> o.keys().asSequence().associateWith { o.str(it) } }
                    st.offerH5(b.getInt("version"), f, b.optInt("minVersionCode"), b.str("sha256Override").ifEmpty { null })
                }
                "clearH5" -> { st.h5Zip = null; st.h5Manifest = defaultH5Manifest() }
                "credit" -> st.users.values.firstOrNull { it.userName == b.str("userName") }
                    ?.let { st.credit(it, b.getLong("cents"), "ADJUST", "测试调账") } ?: bad("用户不存在")
                else -> fail(404, "未知操作")
            }
        }
    }

    private fun sslContext(): SSLContext {
        val path = System.getProperty("javax.net.ssl.trustStore") ?: error("javax.net.ssl.trustStore is not set")
        val pw = (System.getProperty("javax.net.ssl.trustStorePassword") ?: "changeit").toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, pw) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pw) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    // ---------- HTTP ----------

    private fun envelope(code: Int, message: String, data: Any?) = MockResponse()
        .setHeader("Content-Type", "application/json; charset=utf-8")
        .setBody(obj("code" to code, "message" to message, "data" to data).toString())

    private fun plain(code: Int, text: String) = MockResponse().setResponseCode(code)
        .setHeader("Content-Type", "text/plain; charset=utf-8").setBody(text)

    private fun bytes(type: String, b: ByteArray) = MockResponse().setHeader("Content-Type", type).setBody(Buffer().write(b))

    private fun handle(request: RecordedRequest): MockResponse {
        server?.let { while (it.takeRequest(0, TimeUnit.MILLISECONDS) != null) Unit }
        val host = request.getHeader("Host").orEmpty().substringBefore(':').lowercase()
        val url = "https://${host.ifEmpty { IM_HOST }}${request.path ?: "/"}".toHttpUrlOrNull()
            ?: return envelope(400, "请求地址无效", null)
        return try {
            when {
                url.encodedPath.startsWith("/__stub/") -> {
                    applyControl(url.pathSegments[1], Req(request, url, state).body)
                    envelope(200, "success", null)
                }
                host == "files.alpha.example" -> serveFile(request.method, url)
                host == "h5-update.example" -> serveH5(url)
                url.encodedPath == "/im" -> MockResponse().withWebSocketUpgrade(SocketListener())
                url.pathSegments.firstOrNull() != "api" -> envelope(404, "接口不存在", null)
                else -> synchronized(lock) { envelope(200, "success", api(Req(request, url, state))) }
            }
        } catch (e: Fail) {
            envelope(e.code, e.message ?: "请求失败", null)
        } catch (e: Exception) {
            envelope(500, "服务器内部错误: ${e.message}", null)
        }
    }

    private fun serveFile(method: String?, url: HttpUrl): MockResponse {
        val f = synchronized(lock) { state.files[url.pathSegments.joinToString("/")] }
        return if (f == null || method != "GET") plain(404, "Not Found") else bytes(f.contentType, f.bytes)
    }

    private fun serveH5(url: HttpUrl): MockResponse {
        val (manifest, zip) = synchronized(lock) { state.h5Manifest.toString() to state.h5Zip }
        return when (url.encodedPath) {
            "/h5/version.json" -> MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(manifest)
            zip?.first -> bytes("application/zip", zip!!.second)
            else -> plain(404, "Not Found")
        }
    }

    private fun systemConfig() = obj("fileBaseUrl" to FILE_BASE, "serverTime" to now(), "routeDiscovery" to obj(
        "policyVersion" to 1L,
        "routes" to arr(listOf(obj("name" to "stub", "apiUrl" to "https://$IM_HOST/api", "websocketUrl" to "wss://$IM_HOST/im", "priority" to 1))),
    ))

    private fun api(r: Req): Any? = with(r) {
        with(state) {
            when {
                open("POST", "login") -> login(body)
                open("POST", "register") -> register(body)
                open("PUT", "refreshToken") -> refreshToken(raw.getHeader("refreshToken"))
                open("GET", "system/config") -> systemConfig()

                on("GET", "user/self") -> userJson(me)
                on("GET", "user/find/*") -> userJson(user(id()))
                on("GET", "user/findByName") -> findByName(q("name").orEmpty())
                on("PUT", "user/update") -> updateUser(me, body)

                on("POST", "friend/requests") -> once { sendFriendRequest(me, body) }
                on("GET", "friend/requests") -> friendRequests(me, q("box"), q("status"))
                on("PUT", "friend/requests/*/accept") -> answerFriendRequest(me, id(), true)
                on("PUT", "friend/requests/*/reject") -> answerFriendRequest(me, id(), false)
                on("GET", "friend/list") -> friendList(me)
                on("GET", "friend/find/*") -> friendFind(me, id())
                on("GET", "friend/settings/*") -> friendSettings(me, id())
                on("PUT", "friend/settings/*") -> updateFriendSettings(me, id(), body)
                on("DELETE", "friend/delete/*") -> deleteFriend(me, id())

                on("POST", "group/create") -> createGroup(me, body)
                on("GET", "group/list") -> groupList(me)
                on("GET", "group/find/*") -> groupJson(seenGroup(me, id()), me)
                on("GET", "group/members/*") -> groupMembers(me, id())
                on("POST", "group/invite") -> invite(me, body)
                on("DELETE", "group/members/remove") -> removeMembers(me, body)
                on("DELETE", "group/quit/*") -> quitGroup(me, id())
                on("DELETE", "group/delete/*") -> dissolveGroup(me, id())
                on("PUT", "group/modify") -> modifyGroup(me, body)
                on("PUT", "group/dnd") -> groupDnd(me, body)

                on("POST", "message/*/send") -> if (isGroup()) sendGroup(me, body) else sendPrivate(me, body)
                on("GET", "message/*/loadOfflineMessage") -> offline(me, q("minId")?.toLongOrNull() ?: 0, isGroup())
                on("PUT", "message/*/readed") ->
                    markRead(me, isGroup(), qLong(if (isGroup()) "groupId" else "friendId"), qLong("messageId"))
                on("GET", "message/group/findReadedUsers") -> readedUsers(me, qLong("groupId"), qLong("messageId"))
                on("DELETE", "message/*/recall/*") -> recall(me, id(1), isGroup())
                on("PUT", "message/*/edit/*") -> edit(me, id(1), isGroup(), body)
                on("DELETE", "message/*/deleteChat") -> deleteChat(me, isGroup(), body)

                on("POST", "file/upload/chunked/init") -> initUpload(me, body)
                on("PUT", "file/upload/chunked/part") -> putPart(me, q("uploadId"), q("index")?.toIntOrNull(), bytes)
                on("POST", "file/upload/chunked/complete") -> completeUpload(me, q("uploadId"))
                on("POST", "audio/upload") -> uploadAudio(form())
                on("POST", "realname-auth/media/*") -> args[0].takeIf { it == "front" || it == "back" }
                    ?.let { uploadMedia(me, "realname-$it", "realname", form()) } ?: bad("证件面只能是 front 或 back")
                on("POST", "finance/media/recharge-proof") -> uploadMedia(me, "recharge-proof", "finance", form())
                on("POST", "finance/media/withdraw-payout-qr") -> uploadMedia(me, "withdraw-payout-qr", "finance", form())

                on("GET", "webrtc/private/ice-servers") -> iceServers(me)
                on("GET", "webrtc/private/pending") -> pendingCall(me)
                on("POST", "webrtc/private/*") -> rtc(me, args[0], r::q, body)

                on("GET", "realname-auth/self") -> realnameSelf(me)
                on("POST", "realname-auth") -> once { submitRealname(me, body) }

                on("GET", "finance/wallet") -> wallet(me)
                on("POST", "finance/checkin") -> checkin(me)
                on("GET", "finance/wallet/ledger") -> ledgerPage(me, q("page"), q("pageSize"))
                on("GET", "finance/bank-cards") -> bankCards(me)
                on("POST", "finance/bank-cards") -> once { saveCard(me, null, body) }
                on("PUT", "finance/bank-cards/*") -> saveCard(me, card(me, args[0]), body)
                on("DELETE", "finance/bank-cards/*") -> cards.remove(card(me, args[0]).id).let { null }
                on("GET", "finance/payment-password") -> obj("set" to (me.payPassword != null))
                on("PUT", "finance/payment-password") -> setPaymentPassword(me, body)
                on("GET", "finance/recharge/channels") -> rechargeChannels()
                on("GET", "finance/recharge/channels/*/qr") -> channelQr(args[0])
                on("POST", "finance/recharges") -> once { submitRecharge(me, body) }
                on("GET", "finance/recharges") -> records(recharges, me, q("status"), q("page"), q("pageSize"))
                on("GET", "finance/withdrawal-policy") -> withdrawalPolicy()
                on("POST", "finance/withdrawals") -> once { submitWithdrawal(me, body) }
                on("GET", "finance/withdrawals") -> records(withdrawals, me, q("status"), q("page"), q("pageSize"))

                on("POST", "red-packet/send") -> once { sendPacket(me, body) }
                on("POST", "red-packet/*/grab") -> grabPacket(me, args[0])
                on("GET", "red-packet/*") -> packetDetail(me, args[0])

                on("GET", "news/pension") -> newsPage(q("page"), q("pageSize") ?: "10")
                on("GET", "news/pension/*") -> newsDetail(args[0])

                else -> fail(404, "接口不存在")
            }
        }
    }

    private fun Req.form() = parseMultipart(raw.getHeader("Content-Type"), bytes)

    // ---------- WebSocket ----------

    private class SocketListener : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = try { JSONObject(text) } catch (e: Exception) { return }
            when (msg.optInt("cmd", -1)) {
                0 -> {
                    val token = msg.optJSONObject("data")?.str("accessToken").orEmpty()
                    val uid = synchronized(lock) {
                        forget(webSocket)
                        state.access[token]?.also { state.sockets.getOrPut(it) { LinkedHashSet() }.add(webSocket) }
                    }
                    if (uid == null) webSocket.close(1008, "invalid token") else webSocket.send("""{"cmd":0,"data":{}}""")
                }
                1 -> webSocket.send("""{"cmd":1,"data":{}}""")
            }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { forget(webSocket) }
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = synchronized(lock) { forget(webSocket) }
        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = synchronized(lock) { forget(webSocket) }

        private fun forget(ws: WebSocket) {
            state.sockets.values.forEach { it.remove(ws) }
            state.sockets.values.removeAll { it.isEmpty() }
        }
    }
}
