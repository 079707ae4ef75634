/*
 * Keeps one WebSocket session open to AppEndpoints.wsUrl and drives it through a login, heartbeat
 * and reconnect cycle. connect opens the socket and, once it is open, sends a cmd 0 login. The cmd
 * 0 reply starts the cmd 1 heartbeat loop, and messages with cmd 2 or above go to onBusiness.
 * Every listener callback is moved into scope through onMain. A generation counter, captured per
 * connection, makes callbacks and timers from superseded sockets do nothing. Disconnects retry
 * with a debounce measured from the last connect attempt.
 */
package com.cylelio.im.net

import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Android 客户端 IM WebSocket 状态机。
 * - 连接 → login(cmd=0) → 20s 心跳(cmd=1)
 * - 10s loginAck 超时 → 强制重连
 * - 25s 心跳死亡检测 → 强制重连
 * - 10s 重连防抖
 * - isHealthy() 供外部检查连接是否健康
 */
class ImWebSocket(
  private val session: Session,
  private val scope: CoroutineScope,
  private val onState: (state: String) -> Unit,  // 'connecting'|'online'|'offline'
  private val onBusiness: (cmd: Int, data: String) -> Unit,  // 业务消息回调
) {
  /**
   * All values are milliseconds, compared against System.currentTimeMillis differences.
   */
  private companion object {
    const val HEARTBEAT_INTERVAL = 20_000L
    const val DEAD_TIMEOUT = 25_000L
    const val RECONNECT_DEBOUNCE = 10_000L
    const val LOGIN_ACK_TIMEOUT = 10_000L
  }

  /**
   * With OkHttp's own pings disabled, liveness rests only on the cmd 1 replies tracked in
   * lastAckAt.
   */
  private val http = OkHttpClient.Builder()
    .connectTimeout(10, TimeUnit.SECONDS)
    .pingInterval(0, TimeUnit.SECONDS)  // 自管心跳
    .build()

  private var ws: WebSocket? = null
  // connected/connecting/lastAckAt 用 @Volatile，保证 Job 线程看到最新写入的值
  @Volatile private var connected = false
  @Volatile private var connecting = false
  @Volatile private var lastAckAt = 0L
  /**
   * connect increments this, and forceReconnect and close bump it too, so events from an older
   * socket fail their myGen check.
   */
  private var generation = 0
  private var loginAckJob: Job? = null
  private var heartbeatJob: Job? = null
  private var reconnectJob: Job? = null
  private var lastConnectAt = 0L

  /**
   * For example, if the last ack was 26 s ago this returns false even while connected is still
   * true.
   */
  fun isHealthy(): Boolean = connected && heartbeatJob?.isActive == true && System.currentTimeMillis() - lastAckAt <= DEAD_TIMEOUT

  fun connect() {
    val token = session.accessToken
    // These guards stop a second socket from being opened. Without a token, nothing happens and no
    // state is reported.
    if (connected || connecting) return
    if (token.isNullOrEmpty()) return

    // 多 URL 容灾：用当前路线 URL，重连时 advanceRoute 轮转
    connecting = true
    onState("connecting")
    val myGen = ++generation
    lastConnectAt = System.currentTimeMillis()

    val request = Request.Builder().url(AppEndpoints.wsUrl).build()
    ws = http.newWebSocket(request, object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        onMain {
          if (myGen != generation) return@onMain
          connecting = false
          connected = true
          // 发 login(cmd=0)
          val loginMsg = JSONObject().put("cmd", 0)
            .put("data", JSONObject().put("accessToken", token).put("devId", session.devId))
          webSocket.send(loginMsg.toString())
          // 启动 loginAck 超时
          loginAckJob?.cancel()
          // If no cmd 0 reply arrives within 10 s, the connection is torn down and reopened. The
          // generation check stops a timer from an older connection from doing this.
          loginAckJob = scope.launch {
            delay(LOGIN_ACK_TIMEOUT)
            if (myGen != generation) return@launch
            forceReconnect()
          }
        }
      }

      override fun onMessage(webSocket: WebSocket, text: String) {
        onMain {
          if (myGen != generation) return@onMain
          val msg: JSONObject
          // Text that is not valid JSON is dropped silently.
          try { msg = JSONObject(text) } catch (_: Exception) { return@onMain }
          val cmd = msg.optInt("cmd", -1)
          if (cmd == 0) {
            // loginAck
            loginAckJob?.cancel(); loginAckJob = null
            // The heartbeat starts only after the login ack, and startHeartbeat resets lastAckAt
            // so the dead check begins fresh.
            startHeartbeat()
            onState("online")
          } else if (cmd == 1) {
            lastAckAt = System.currentTimeMillis()
          } else if (cmd >= 2) {
            // If data is missing, the callback receives the string "null". A JSON object or array
            // is passed on as its serialized text.
            onBusiness(cmd, msg.opt("data")?.toString() ?: "null")
          }
        }
      }

      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        // Closing the socket from forceReconnect or close fires this with an old generation, so it
        // does not trigger a second reconnect.
        onMain { if (myGen == generation) handleDisconnect() }
      }

      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        onMain { if (myGen == generation) handleDisconnect() }
      }
    })
  }

  private fun startHeartbeat() {
    lastAckAt = System.currentTimeMillis()
    heartbeatJob?.cancel()
    heartbeatJob = scope.launch {
      while (isActive && connected) {
        // The check runs only once per 20 s tick. If acks stop after one at t=0, the tick at 20 s
        // still sends, and the tick at 40 s sees 40 > 25 and reconnects.
        if (System.currentTimeMillis() - lastAckAt > DEAD_TIMEOUT) {
          forceReconnect()
          break
        }
        ws?.send(JSONObject().put("cmd", 1).put("data", JSONObject()).toString())
        delay(HEARTBEAT_INTERVAL)
      }
    }
  }

  private fun handleDisconnect() {
    connecting = false
    connected = false
    onState("offline")
    stopTimers()
    reconnect()
  }

  private fun reconnect() {
    if (connected || connecting) return
    val token = session.accessToken
    if (token.isNullOrEmpty()) return
    val elapsed = System.currentTimeMillis() - lastConnectAt
    // If the last attempt was 3 s ago, the retry waits 7 s. If it was 12 s ago, the retry starts
    // at once.
    val delayMs = if (elapsed < RECONNECT_DEBOUNCE) RECONNECT_DEBOUNCE - elapsed else 0L
    // Cancelling the earlier job keeps at most one retry pending.
    reconnectJob?.cancel()
    reconnectJob = scope.launch {
      delay(delayMs)
      // 轮换到下一个 URL
      AppEndpoints.advanceRoute()
      connect()
    }
  }

  /**
   * Unlike reconnect, this skips the debounce and does not advance the route. It reports
   * "connecting" through connect rather than "offline".
   */
  fun forceReconnect() {
    generation++
    stopTimers()
    try { ws?.close(1000, "forceReconnect") } catch (_: Exception) {}
    ws = null
    connected = false
    connecting = false
    connect()
  }

  /**
   * Cancelling reconnectJob and bumping generation together stop any pending retry or stale
   * callback from reopening the socket.
   */
  fun close() {
    generation++
    stopTimers()
    reconnectJob?.cancel(); reconnectJob = null
    try { ws?.close(1000, "close") } catch (_: Exception) {}
    ws = null
    connected = false
    connecting = false
    onState("offline")
  }

  /**
   * reconnectJob is left running here, so handleDisconnect and forceReconnect do not cancel a
   * retry that is already scheduled.
   */
  private fun stopTimers() {
    loginAckJob?.cancel(); loginAckJob = null
    heartbeatJob?.cancel(); heartbeatJob = null
  }

  // OkHttp 回调线程 → 切回 scope 执行
  private inline fun onMain(crossinline block: () -> Unit) {
    // The generation checks in the callbacks run inside this coroutine, not on OkHttp's thread.
    scope.launch { block() }
  }
}
