/*
 * Tests call signalling between two accounts. peer registers and logs in each account, opens that
 * account's own WebSocket, which logs in with cmd 0 and queues every cmd 3 message as a signal,
 * and then logs the app out. The app is then switched to one account, and its rtc bridge calls are
 * checked through the signals the other peer's socket receives: their types and fields, the text
 * cleanup, and the pending-offer state the stub server returns.
 */
package com.cylelio.im

import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit.SECONDS
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallsTest : AppHarness() {

    /** An account whose call signals (cmd 3) arrive on a plain socket, as net/ImWebSocket.kt logs in. */
    private class Peer(val name: String, val id: Long, val signals: LinkedBlockingQueue<JSONObject>) {
        /**
         * Waits up to 15 seconds for the next signal and fails the test rather than blocking
         * forever.
         */
        fun next(): JSONObject = signals.poll(15, SECONDS) ?: throw AssertionError("no signal reached $name")
    }

    private val sockets = mutableListOf<WebSocket>()

    /**
     * Code 1000 is the WebSocket normal closure.
     */
    @After
    fun closeSockets() = sockets.forEach { it.close(1000, null) }

    private fun peer(): Peer {
        val name = register()
        val id = login(name).getLong("id")
        val token = activity.session.accessToken!!
        val signals = LinkedBlockingQueue<JSONObject>()
        val ack = CountDownLatch(1)
        sockets += OkHttpClient().newWebSocket(Request.Builder().url("wss://im.alpha.example/im").build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    webSocket.send(JSONObject().put("cmd", 0)
                        .put("data", JSONObject().put("accessToken", token).put("devId", 7)).toString())
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    val m = JSONObject(text)
                    // The cmd 0 reply releases the latch; other commands are ignored.
                    when (m.getInt("cmd")) { 0 -> ack.countDown(); 3 -> signals += m.getJSONObject("data") }
                }
            })
        check(ack.await(15, SECONDS)) { "socket login" }
        // Logs the app out so that the next peer or switchTo can log another account in; the
        // socket stays open.
        call { authLogout(it) }
        return Peer(name, id, signals)
    }

    private fun switchTo(p: Peer) = switchTo(p.name)
    private fun content(signal: JSONObject) = JSONObject(signal.getString("content"))

    @Test
    fun offerRingingAnswerCandidateAndHangupReachThePeer() {
        val a = peer()
        val b = peer()
        switchTo(a)
        val ice = call { rtcIceServers(it) }
        ok(ice)
        // The second ICE server's username must end with a colon followed by the caller's id.
        assertTrue(ice.getJSONArray("iceServers").getJSONObject(1).getString("username").endsWith(":${a.id}"))

        ok(call { rtcCall(it, "${b.id}", "video", """{"type":"offer","sdp":"o-sdp"}""") })
        val offer = b.next()
        assertEquals(100, offer.getInt("type"))
        assertEquals(a.id, offer.getLong("sendId"))
        assertEquals("video", offer.getString("mode"))
        assertEquals("o-sdp", content(offer).getString("sdp"))

        switchTo(b)
        // For the callee, rtcPending returns the stored offer until it is accepted or rejected.
        val pending = call { rtcPending(it) }.getJSONObject("pending")
        assertEquals(a.id, pending.getLong("sendId"))
        assertEquals("o-sdp", JSONObject(pending.getString("content")).getString("sdp"))

        ok(call { rtcRinging(it, "${a.id}", "ringing", "响铃中! <ok>") })
        val ring = a.next()
        assertEquals(107, ring.getInt("type"))
        assertEquals("ringing", ring.getString("stage"))
        // The stub replaces !, < and > with underscores and keeps the space, so 响铃中! <ok> becomes
        // 响铃中_ _ok_.
        assertEquals("响铃中_ _ok_", ring.getString("detail"))

        ok(call { rtcAccept(it, "${a.id}", """{"type":"answer","sdp":"a-sdp"}""") })
        val answer = a.next()
        assertEquals(101, answer.getInt("type"))
        assertEquals("a-sdp", content(answer).getString("sdp"))
        assertTrue(call { rtcPending(it) }.isNull("pending"))

        ok(call { rtcCandidate(it, "${a.id}", """{"candidate":"c1","sdpMid":"0"}""") })
        val cand = a.next()
        assertEquals(106, cand.getInt("type"))
        assertEquals("c1", content(cand).getString("candidate"))

        ok(call { rtcHeartbeat(it, "${a.id}") })
        ok(call { rtcHangup(it, "${a.id}") })
        assertEquals(105, a.next().getInt("type"))
        // After hangup the call is over, so a heartbeat fails with the stub's message.
        val over = call { rtcHeartbeat(it, "${a.id}") }
        assertFalse(over.getBoolean("ok"))
        assertEquals("通话已结束", over.getString("message"))
    }

    @Test
    fun badOfferCancelRejectAndFailedReason() {
        val a = peer()
        val b = peer()
        switchTo(a)
        // An offer that is not JSON is refused, so the first signal the callee sees is the next
        // offer.
        assertFalse(call { rtcCall(it, "${b.id}", "audio", "not json") }.getBoolean("ok"))

        ok(call { rtcCall(it, "${b.id}", "audio", """{"sdp":"first"}""") })
        assertEquals("first", content(b.next()).getString("sdp"))
        // The cancel reaches the callee as type 103, before the second offer is tried.
        ok(call { rtcCancel(it, "${b.id}") })
        assertEquals(103, b.next().getInt("type"))

        ok(call { rtcCall(it, "${b.id}", "audio", """{"sdp":"second"}""") })
        assertEquals(100, b.next().getInt("type"))
        switchTo(b)
        ok(call { rtcReject(it, "${a.id}") })
        assertEquals(102, a.next().getInt("type"))
        assertTrue(call { rtcPending(it) }.isNull("pending"))

        ok(call { rtcFailed(it, "${a.id}", "ICE失败! <timeout>" + "x".repeat(200)) })
        val failed = a.next()
        assertEquals(104, failed.getInt("type"))
        // The 16-character prefix plus 200 x's is cut to 120 characters: the 16 cleaned prefix
        // characters and 104 x's.
        assertEquals("ICE失败_ _timeout_" + "x".repeat(104), failed.getString("reason"))
    }
}
