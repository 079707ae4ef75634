/*
 * Robolectric tests of how the app updates its H5 page bundle. The stub offers a package, the
 * activity's updater downloads and unpacks it on its own background executor, and the page is then
 * served from the new files through the appassets host. Because the checks run off the test
 * thread, each step waits for that executor through reflection. comeBack moves the activity
 * through stop and restart, which applies what was downloaded and starts a new check. Every test
 * clears the stub's offer in finally, so later tests see none.
 */
package com.cylelio.im

import com.cylelio.im.stub.ImStub
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class H5UpdateTest : AppHarness() {

    private val h5 = "https://appassets.androidplatform.net/assets/h5/"
    /**
     * Loads a bundle path through the appassets host and reads the whole response body as text.
     */
    private fun served(path: String = "index.html") = load(h5 + path)!!.data.reader().readText()
    /**
     * The version recorded in the h5_update preferences after a download; it is 0 when none has
     * been taken.
     */
    private fun dlVersion() = activity.getSharedPreferences("h5_update", 0).getInt("dl_version", 0)

    /** Waits until the updater's own background thread has run every check queued so far. */
    private fun drainUpdater() {
        // Reads the private h5Updater field and its io executor by reflection. The empty task
        // completes after earlier queued tasks if that executor runs them in order. The 60 s bound
        // fails the test instead of hanging it.
        val updater = ReflectionHelpers.getField<Any>(activity, "h5Updater")
        ReflectionHelpers.getField<ExecutorService>(updater, "io").submit {}.get(60, TimeUnit.SECONDS)
    }

    /** The app comes back to the foreground: onStart applies what was downloaded, then checks again. */
    private fun comeBack() {
        // Pause, stop, restart and resume re-run onStart, then the test waits for the check it
        // queued.
        controller.pause().stop().restart().resume()
        drainUpdater()
    }

    @Test
    fun newerBundleIsDownloadedThenReloadedAndServedFromTheNewFiles() {
        // Lets the check queued at launch finish first, so it cannot race the offer below.
        drainUpdater()
        try {
            // minVersionCode equal to the app's own (5) is still allowed.
            ImStub.offerH5(3, mapOf("index.html" to "<p>v3</p>", "js/app.js" to "var v = 3"), minVersionCode = 5)
            // The first return downloads version 3 into h5_active and serves it at once, without a
            // page reload.
            comeBack()
            assertEquals(3, dlVersion())
            assertEquals("<p>v3</p>", File(activity.filesDir, "h5_active/index.html").readText())
            assertEquals("<p>v3</p>", served())
            assertEquals("var v = 3", served("js/app.js"))
            assertEquals(0, web.reloadInvocations)
            // The second return reloads the page once. A third return with nothing new leaves the
            // count at 1.
            comeBack()
            assertEquals(1, web.reloadInvocations)
            comeBack()
            assertEquals("each version reloads once", 1, web.reloadInvocations)
        } finally {
            ImStub.clearH5Offer()
        }
    }

    @Test
    fun refusedPackagesLeaveTheBundledPage() {
        // The page served from the bundle shipped with the app, before any update.
        val bundled = served()
        drainUpdater()
        try {
            // Five offers, each expected to be refused: an overridden sha256, an entry path that
            // climbs out with ../, a minVersionCode above the app's, a package without index.html,
            // and a version not above the bundled one.
            ImStub.offerH5(3, mapOf("index.html" to "<p>bad sum</p>"), sha256Override = "0".repeat(64))
            comeBack()
            ImStub.offerH5(4, mapOf("../escaped.html" to "x", "index.html" to "<p>slip</p>"))
            comeBack()
            ImStub.offerH5(5, mapOf("index.html" to "<p>needs newer app</p>"), minVersionCode = 6)
            comeBack()
            ImStub.offerH5(6, mapOf("app.js" to "no index page"))
            comeBack()
            ImStub.offerH5(2, mapOf("index.html" to "<p>not newer than bundled</p>"))
            comeBack()
        } finally {
            ImStub.clearH5Offer()
        }
        // No version was recorded, nothing was unpacked, no file escaped into the files directory,
        // and the bundled page is still served with no reload.
        assertEquals(0, dlVersion())
        assertFalse(File(activity.filesDir, "h5_active").exists())
        assertFalse(File(activity.filesDir, "escaped.html").exists())
        assertEquals(bundled, served())
        assertEquals(0, web.reloadInvocations)
    }
}
