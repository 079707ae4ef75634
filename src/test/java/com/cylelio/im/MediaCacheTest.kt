package com.cylelio.im

import android.net.Uri
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MediaCacheTest : AppHarness() {

    private fun cacheFiles() = File(activity.cacheDir, "media").listFiles().orEmpty().toList()

    @Test
    fun messageImageIsFetchedOnceThenServedFromTheCache() {
        val aId = befriend(register("a"), register("b"))[0]
        val bytes = Random(7).nextBytes(3000)
        val uri = Uri.fromFile(File(activity.cacheDir, "pic").apply { writeBytes(bytes) })
        val sent = call { messageSendImage(it, 1, aId.toString(), uri.toString()) }
        val url = sent.getJSONObject("message").getString("content")

        val first = load(url)!!
        assertEquals("image/jpeg", first.mimeType)
        assertArrayEquals(bytes, first.data.readBytes())
        val cached = cacheFiles().single()
        assertArrayEquals(bytes, cached.readBytes())
        // What the cache file holds now is what the page gets: the second load never reaches the stub.
        cached.writeBytes(byteArrayOf(9, 9))
        assertArrayEquals(byteArrayOf(9, 9), load(url)!!.data.readBytes())
    }

    @Test
    fun otherRequestsAndFailedFetchesPassThroughUncached() {
        // Another host answers 200 on the stub, yet is not the file host.
        assertNull(load("https://im.alpha.example/api/logo.png"))
        // Missing on the file host (404): nothing is served or kept.
        assertNull(load("https://files.alpha.example/media/missing.png"))
        assertEquals(emptyList<File>(), cacheFiles())
    }
}
