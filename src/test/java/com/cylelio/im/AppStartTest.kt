/*
 * Checks start-up: the page loads from the app's bundled assets and request interception serves
 * that same HTML, a back press is handed to the page's __msBack, and two bridge methods answer
 * synchronously.
 */
package com.cylelio.im

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest : AppHarness() {

    @Test
    fun opensThePageFromAssetsAndOffersBackToIt() {
        val url = "https://appassets.androidplatform.net/assets/h5/index.html"
        assertEquals(url, web.lastLoadedUrl)
        val served = load(url)!!
        assertEquals("text/html", served.mimeType)
        assertEquals(File("src/main/assets/h5/index.html").readText(), served.data.reader().readText())

        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("(window.__msBack && window.__msBack())===true", web.lastEvaluatedJavascript)
    }

    @Test
    fun bridgeVersionAndDeviceInfoAnswerAtOnce() {
        assertEquals("v1-skeleton", bridge.bridgeVersion())
        val info = org.json.JSONObject(bridge.deviceInfo())
        // deviceInfo has to report the SDK level the test runs under, which is expected to be 35.
        assertEquals(35, info.getInt("sdkInt"))
        assertTrue(info.has("model"))
    }
}
