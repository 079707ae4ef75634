/*
 * Robolectric tests of messaging built on MessagingHarness. The logged-in account acts through the
 * bridge, while the other account talks to the stub over plain HTTP with its own token. The tests
 * cover sending, paging, read marks, recall and edit, the offline pull and live connection, and
 * call signals held until the activity starts. They compare bridge replies, the chat.message
 * events the page receives and what the stub reports. The last test points the API base url at a
 * MockWebServer by reflection to script odd server answers, and restores it in finally.
 */
package com.cylelio.im

import android.Manifest.permission.CAMERA
import android.Manifest.permission.POST_NOTIFICATIONS
import android.Manifest.permission.RECORD_AUDIO
import android.app.NotificationManager
import android.os.PowerManager
import com.cylelio.im.chat.ChatService
import com.cylelio.im.data.ImStore
import com.cylelio.im.net.ApiClient
import com.cylelio.im.net.ApiException
import com.cylelio.im.net.AppEndpoints
import com.cylelio.im.net.MediaUploader
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Two friends made through the bridge; the other account acts straight against the stub. */
abstract class MessagingHarness : AppHarness() {
    /**
     * name is used to log in over REST, and id is the target of messages and friend calls.
     */
    class Account(val name: String, val id: Long)
    /**
     * One client, shared by rest and fetch, for calls made outside the app.
     */
    val http = OkHttpClient()

    @Before
    fun grantUpFront() {
        /**
         * Grants the permissions and the battery-optimization exemption before each test.
         */
        shadowOf(activity.application).grantPermissions(POST_NOTIFICATIONS, CAMERA, RECORD_AUDIO)
        shadowOf(activity.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(activity.packageName, true)
    }

    fun JSONArray.objs() = (0 until length()).map(::getJSONObject)

    /** Registers two accounts, makes them friends through the bridge and leaves the first logged in. */
    fun friends(): Pair<Account, Account> {
        val (a, b) = register("a") to register("b")
        val (aId, bId) = befriend(a, b)
        switchTo(a)
        return Account(a, aId) to Account(b, bId)
    }

    /**
     * Calls the stub's REST API directly; any method other than GET sends body, or an empty
     * object, as JSON. It fails unless the reply code is 200, and returns data, which may be an
     * object, an array or null.
     */
    fun rest(token: String?, method: String, path: String, body: JSONObject? = null): Any? {
        val b = Request.Builder().url("https://im.alpha.example/api$path")
        token?.let { b.header("accessToken", it) }
        if (method != "GET") b.method(method, (body ?: JSONObject()).toString().toRequestBody("application/json".toMediaType()))
        val r = JSONObject(http.newCall(b.build()).execute().use { it.body!!.string() })
        check(r.getInt("code") == 200) { r.toString() }
        return r.opt("data")
    }

    /**
     * Logs in over REST and returns that account's access token.
     */
    fun token(name: String) =
        (rest(null, "POST", "/login", JSONObject().put("userName", name).put("password", PASSWORD)) as JSONObject).getString("accessToken")

    /**
     * localId comes from System.nanoTime, so each send carries a distinct local id.
     */
    fun sendAs(token: String, to: Long, text: String) = rest(token, "POST", "/message/private/send",
        JSONObject().put("recvId", to).put("content", text).put("localId", System.nanoTime())) as JSONObject

    /**
     * Returns the raw bytes at a url, used to compare an uploaded file with what was sent.
     */
    fun fetch(url: String): ByteArray = http.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.bytes() }

    /** Runs the service that login started; the badge set after its pull of [pulled] messages marks the pull's end. */
    fun online(pulled: Int) {
        ok(call { systemConfig(it) })
        runStartedService()
        // Waits for an im.connection event that contains "online".
        waitFor("online") { events("im.connection").firstOrNull { "online" in it } }
        val nm = shadowOf(activity.getSystemService(NotificationManager::class.java))
        // Notification 2's number is the badge set after the pull, and must equal the number of
        // messages pulled.
        assertEquals(pulled, waitFor("pull") { nm.getNotification(2)?.number })
    }

    fun messages() = events("chat.message").map(::JSONObject)
    /**
     * Waits until the newest chat.message event with this content has arrived.
     */
    fun arrived(content: String) = waitFor(content) { messages().lastOrNull { it.getString("content") == content } }
    fun chats() = ok(call { chatList(it) }).getJSONArray("list").objs()
    fun page(convKey: String, limit: Int = 20, offset: Int = 0) =
        ok(call { messagePage(it, convKey, limit, offset) }).getJSONArray("list").objs()
}

@RunWith(RobolectricTestRunner::class)
class MessagesTest : MessagingHarness() {

    /**
     * The status of every event for one content, in the order emitted.
     */
    private fun statuses(content: String) = messages().filter { it.getString("content") == content }.map { it.getInt("status") }

    @Test
    fun messageSendShowsPendingThenSentAndMarksARefusedSendFailed() {
        val (_, b) = friends()
        ok(call { messageSend(it, 1, "${b.id}", "你好", "", false) })
        // A send emits -1 (pending) and then 1 (sent); the stored page keeps only the final 1.
        assertEquals(listOf(-1, 1), statuses("你好"))
        assertEquals(listOf(1), page("PRIVATE:${b.id}").map { it.getInt("status") })

        val gid = ok(call { groupCreate(it, "群") }).getJSONObject("group").getString("id")
        ok(call { groupInvite(it, gid, "${b.id}") })
        // The at-list "${b.id}, x" is parsed to b's id alone, and receipt=true reaches the server,
        // as b's offline pull shows.
        ok(call { messageSend(it, 2, gid, "@b 开会", "${b.id}, x", true) })
        val atB = (rest(token(b.name), "GET", "/message/group/loadOfflineMessage?minId=0") as JSONArray).getJSONObject(0)
        assertEquals("[${b.id}]", atB.getJSONArray("atUserIds").toString())
        assertTrue(atB.getBoolean("receipt"))

        // The peer is not a friend, so the send is refused. Its events go -1 then -2, the failed
        // message is still stored under its conversation, and that conversation is not in the chat
        // list.
        val refused = call { messageSend(it, 1, "424242", "在吗", "", false) }
        assertEquals("对方不是你的好友", refused.getString("message"))
        assertEquals(listOf(-1, -2), statuses("在吗"))
        assertEquals(-2, page("PRIVATE:424242").single().getInt("status"))
        val convs = chats().associate { it.getString("convKey") to it.getString("lastContent") }
        assertEquals(mapOf("PRIVATE:${b.id}" to "你好", "GROUP:$gid" to "@b 开会"), convs)
    }

    @Test
    fun messagePageIsNewestFirstAndMarkReadClearsUnreadAndTellsTheServer() {
        val (a, b) = friends()
        val tb = token(b.name)
        // b sends three messages while a's service is not yet running; the ids keep the send
        // order.
        val ids = listOf("一", "二", "三").map { sendAs(tb, a.id, it).getLong("id") }
        online(3)
        val conv = chats().single()
        assertEquals(3, conv.getInt("unread"))
        val key = conv.getString("convKey")
        // Pages are newest first: limit 2 at offset 0 gives 三, 二, and offset 2 gives 一.
        assertEquals(listOf("三", "二"), page(key, 2, 0).map { it.getString("content") })
        assertEquals(listOf("一"), page(key, 2, 2).map { it.getString("content") })

        // Marking up to the second message as read clears the conversation's unread count. The
        // server marks the first two as read, giving readedCount 1, 1, 0.
        ok(call { markRead(it, 1, "${b.id}", "${ids[1]}") })
        assertEquals(0, chats().single().getInt("unread"))
        val seen = rest(tb, "GET", "/message/private/loadOfflineMessage?minId=0") as JSONArray
        assertEquals(listOf(1, 1, 0), seen.objs().map { it.getInt("readedCount") })
    }

    @Test
    fun recallAndEditUpdateTheStoredMessageInPlaceBothWays() {
        val (a, b) = friends()
        val tb = token(b.name)
        val theirs = sendAs(tb, a.id, "原文").getLong("id")
        online(1)
        // Recalling b's message from a's side is refused.
        assertEquals("只能操作自己发送的消息", call { messageRecall(it, 1, "$theirs") }.getString("message"))
        // b edits and then recalls over REST; a receives both as events, the recall arriving as
        // status 2.
        rest(tb, "PUT", "/message/private/edit/$theirs", JSONObject().put("content", "改过"))
        arrived("改过")
        rest(tb, "DELETE", "/message/private/recall/$theirs")
        waitFor("recall") { messages().lastOrNull { it.getInt("status") == 2 } }

        // a's own message is edited and then recalled through the bridge.
        val mine = ok(call { messageSend(it, 1, "${b.id}", "我的", "", false) }).getJSONObject("message").getString("serverId")
        ok(call { messageEdit(it, 1, mine, "我的改") })
        ok(call { messageRecall(it, 1, mine) })
        // Both messages keep their edited content with status 2, newest first.
        assertEquals(listOf("我的改" to 2, "改过" to 2),
            page("PRIVATE:${b.id}").map { it.getString("content") to it.getInt("status") })
    }

    @Test
    fun serviceGoesOnlinePullsWhatCameWhileOfflineOnceAndTakesLiveMessages() {
        val (a, b) = friends()
        val tb = token(b.name)
        sendAs(tb, a.id, "离线1")
        sendAs(tb, a.id, "离线2")
        online(2)
        sendAs(tb, a.id, "在线")
        arrived("在线")
        // A second pull starts from the stored cursor and brings nothing again.
        runBlocking { activity.chat.pullOffline() }
        val conv = chats().single()
        // Unread counts all three messages and the last content is the live one, so the second
        // pull added no duplicates.
        assertEquals(listOf(3, "在线"), listOf(conv.getInt("unread"), conv.getString("lastContent")))
        assertEquals(listOf("在线", "离线2", "离线1"), page(conv.getString("convKey")).map { it.getString("content") })
    }

    @Test
    fun callSignalArrivingInTheBackgroundReachesThePageOnTheNextStart() {
        val (a, b) = friends()
        val tb = token(b.name)
        sendAs(tb, a.id, "离线")
        online(1)
        // With the activity stopped, b's call offer and a later text both arrive; the text shows
        // the connection is live, yet no rtc.signal reaches the page.
        controller.pause().stop()
        rest(tb, "POST", "/webrtc/private/call?uid=${a.id}&mode=voice", JSONObject().put("sdp", "offer"))
        sendAs(tb, a.id, "呼叫之后")
        arrived("呼叫之后")
        assertTrue(events("rtc.signal").isEmpty())
        // On start, the held signal is delivered once, with type 100 and sender b.
        controller.start()
        val signal = JSONObject(events("rtc.signal").single())
        assertEquals(listOf(100L, b.id), listOf(signal.getLong("type"), signal.getLong("sendId")))
        // Another stop and start delivers nothing more.
        controller.stop().start().resume()
        assertEquals(1, events("rtc.signal").size)
    }

    /** A server answering oddly: a zero chunk size, and an offline page that brings no id past the cursor. */
    @Test
    fun zeroChunkSizeIsRefusedAndAPullThatBringsNothingNewStopsStoredOnce() {
        // login returns the user as JSON; its id lets the scripted offline page address this
        // account.
        val me = login(register()).getLong("id")
        val srv = MockWebServer()
        srv.dispatcher = object : Dispatcher() {
            // Answers init with a chunk size of 0, every private offline page with the same
            // message id 5 from user 9, and anything else with an empty list.
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody("""{"code":200,"data":${when {
                "init" in request.path!! -> """{"uploadId":"u","chunkSize":0,"totalChunks":1}"""
                "private" in request.path!! -> """[{"id":5,"sendId":9,"recvId":$me,"content":"x"}]"""
                else -> "[]"
            }}}""")
        }
        // apiBaseUrl is a static field, read and set by reflection with a null receiver, so
        // clients built after this call the mock server.
        val base = AppEndpoints::class.java.getDeclaredField("apiBaseUrl").apply { isAccessible = true }
        val real = base.get(null)
        base.set(null, srv.url("/api").toString())
        try {
            val api = ApiClient(activity.session)
            val file = File(activity.cacheDir, "v.mp4").apply { writeBytes(ByteArray(10)) }
            val e = assertThrows(ApiException::class.java) {
                // A chunk size of 0 makes the upload fail with 初始化上传响应异常.
                runBlocking { MediaUploader(api).upload("video", "v.mp4", "video/mp4", file) }
            }
            assertEquals("初始化上传响应异常", e.message)
            // A new ChatService whose event callback does nothing pulls from the mock server.
            runBlocking { ChatService(api, activity.session, ImStore.get(activity)) { _, _ -> }.pullOffline() }
            // There are four requests: init, the private pull at minId 0, one more at minId 5 that
            // brings back only id 5 again and so ends the private pull, then one group pull that
            // returns empty.
            assertEquals(4, srv.requestCount)
            assertEquals(listOf("file/upload/chunked/init", "private/loadOfflineMessage?minId=0",
                "private/loadOfflineMessage?minId=5", "group/loadOfflineMessage?minId=0"),
                List(4) { srv.takeRequest().path!!.substringAfter("/api/").removePrefix("message/") })
        } finally {
            base.set(null, real)
            srv.shutdown()
        }
        // The repeated message 5 is stored only once, under PRIVATE:9.
        assertEquals(1, page("PRIVATE:9").size)
    }
}
