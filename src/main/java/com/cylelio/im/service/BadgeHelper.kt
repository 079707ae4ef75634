/*
 * Shows the unread count as a low-importance notification whose number the launcher can use as a
 * badge, and cancels it when the count is zero or negative.
 */
package com.cylelio.im.service

import android.content.Context
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/** 桌面角标：发一条带未读数的通知（启动器据此显示角标）；0 时撤掉。 */
object BadgeHelper {
    private const val CHANNEL = "im_unread"
    /**
     * Differs from the connection service's id 1, so the badge and the keep-alive notification do
     * not replace each other.
     */
    private const val NOTIFY_ID = 2

    fun setCount(context: Context, count: Int) {
        val nm = NotificationManagerCompat.from(context)
        if (count <= 0) {
            nm.cancel(NOTIFY_ID)
            return
        }
        // Created before every post, so the first notify always has its channel.
        nm.createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_LOW)
                .setName("未读消息").setShowBadge(true).build()
        )
        val n = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(android.R.drawable.stat_notify_chat)
            .setContentTitle("$count 条未读消息")
            .setNumber(count)
            .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
            .build()
        // 未授予通知权限时系统拒绝发送，角标随之不显示。
        try { nm.notify(NOTIFY_ID, n) } catch (_: SecurityException) {}
    }
}
