/*
 * Checks the badge notification and outbound links. updateBadge posts the unread notification and
 * removes it again, openExternalUrl starts a view intent unless the URL is blank, and the WebView
 * client keeps app asset pages inside while handing other sites to an activity.
 */
package com.cylelio.im

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BadgeLinkTest : AppHarness() {

    @Test
    fun updateBadgePostsTheUnreadCountAndZeroRemovesIt() {
        // Without this grant notify may throw SecurityException, which BadgeHelper swallows, and
        // no notification would be found.
        shadowOf(activity.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val manager = activity.getSystemService(NotificationManager::class.java)!!
        val nm = shadowOf(manager)
        bridge.updateBadge(7)
        val n = nm.allNotifications.single()
        assertEquals(7, n.number)
        assertTrue(manager.getNotificationChannel(n.channelId).canShowBadge())
        bridge.updateBadge(0)
        assertEquals(0, nm.allNotifications.size)
    }

    @Test
    fun openExternalUrlStartsAViewIntentAndIgnoresBlank() {
        bridge.openExternalUrl("https://example.com/news?id=1")
        idle()
        val i = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, i.action)
        assertEquals(Uri.parse("https://example.com/news?id=1"), i.data)
        // A blank URL starts nothing, so the queue of started activities stays empty.
        bridge.openExternalUrl("  ")
        idle()
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun linksToOtherSitesOpenInTheBrowserAndAppPagesStayInTheWebView() {
        val client = web.webViewClient
        assertFalse(client.shouldOverrideUrlLoading(view, request("https://appassets.androidplatform.net/assets/h5/index.html#/news", true)))
        // true means the WebView does not load the link itself; the app opens it through a view
        // intent instead.
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/news?id=2", true)))
        idle()
        assertEquals(Uri.parse("https://example.com/news?id=2"), shadowOf(activity).nextStartedActivity.data)
    }
}
