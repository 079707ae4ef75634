/*
 * Runs the IM socket in a foreground service. onCreate builds a ChatService and an ImWebSocket on
 * a main-thread scope, onStartCommand promotes the service and connects or reconnects, and
 * onDestroy closes the socket and cancels the scope. Socket state is forwarded to the page as
 * im.connection events. Going online pulls offline messages and each business message is stored
 * through ChatService, both one at a time under the inbox mutex, after which the badge is
 * refreshed with the total unread count.
 */
package com.cylelio.im.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.cylelio.im.chat.ChatService
import com.cylelio.im.data.ImStore
import com.cylelio.im.net.ApiClient
import com.cylelio.im.net.ImWebSocket
import com.cylelio.im.net.Session
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * IM 长连接前台服务：持有 [ImWebSocket]，入站消息交给自己的 [ChatService] 入库，
 * 事件经 [AppEvents] 推给页面；上线后补拉离线消息，消息到达后刷新桌面角标。
 */
class ImConnectionService : Service() {

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** 入站消息与离线补拉逐条执行，会话未读按到达顺序累计。 */
    private val inbox = Mutex()
    private lateinit var chat: ChatService
    private lateinit var socket: ImWebSocket
    private var connectedOnce = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val session = Session.get(this)
        chat = ChatService(ApiClient(session), session, ImStore.get(this)) { type, payload ->
            AppEvents.emit(type, payload)
        }
        socket = ImWebSocket(session, scope, ::onState, ::onBusiness)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service started with startForegroundService must call startForeground soon afterwards,
        // so this runs first on every start command.
        ServiceCompat.startForeground(
            this, NOTIFY_ID, keepAliveNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
        // 首次启动建连；已在运行时仅在连接不健康时重连。
        if (!connectedOnce) {
            connectedOnce = true
            socket.connect()
        } else if (!socket.isHealthy()) {
            // A later start, such as another login, reconnects only when isHealthy reports a
            // broken connection; a healthy socket is left alone.
            socket.forceReconnect()
        }
        return START_STICKY
    }

    override fun onDestroy() {
        socket.close()
        scope.cancel()
        super.onDestroy()
    }

    private fun onState(state: String) {
        AppEvents.emit("im.connection", """{"state":"$state"}""")
        // updateBadge runs after the lock is released, so counting unread messages does not hold
        // up the next message.
        if (state == "online") scope.launch { inbox.withLock { chat.pullOffline() }; updateBadge() }
    }

    private fun onBusiness(cmd: Int, data: String) {
        scope.launch { inbox.withLock { chat.onIncoming(cmd, data) }; updateBadge() }
    }

    private suspend fun updateBadge() = BadgeHelper.setCount(this, chat.totalUnread())

    private fun keepAliveNotification() = NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(android.R.drawable.stat_notify_sync)
        .setContentTitle("消息服务运行中")
        .setOngoing(true)
        .build()
        .also {
            // The channel is created before startForeground posts the notification, so the first
            // start finds it.
            NotificationManagerCompat.from(this).createNotificationChannel(
                NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_MIN)
                    .setName("消息连接").setShowBadge(false).build()
            )
        }

    companion object {
        private const val CHANNEL = "im_connection"
        private const val NOTIFY_ID = 1

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, ImConnectionService::class.java))
        }

        /** 登出：关闭连接并停止服务。 */
        fun stop(context: Context) {
            context.stopService(Intent(context, ImConnectionService::class.java))
        }

        /** 回前台时把后台暂存的来电信令交给页面，交付后即丢弃。 */
        fun consumeCall(context: Context) {
            AppEvents.takePendingCall()?.let { AppEvents.emit("rtc.signal", it) }
        }
    }
}
