/*
 * Robolectric tests of sending media through the bridge. Picked photos and videos, camera captures
 * and microphone recordings each end up as a chat message whose url serves the same bytes. The
 * bridge starts an activity for result, and answerWith plays the other app: it takes that started
 * intent, writes any output to its EXTRA_OUTPUT uri and delivers the result. The bridge's reply is
 * then read with answer, under the callback id given when the action started. Files are offered as
 * FileProvider content uris, with their MIME types registered before each test.
 */
package com.cylelio.im

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

@RunWith(RobolectricTestRunner::class)
class MediaTest : MessagingHarness() {

    @Before
    fun mimeTypes() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png")
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4")
    }

    /**
     * Content that depends on position (byte i is i mod 251), so a fetched file matches only if
     * every byte came back in order.
     */
    private fun bytes(size: Int) = ByteArray(size) { (it % 251).toByte() }
    private fun uri(name: String, b: ByteArray): Uri =
        contentUri(File(activity.cacheDir, name).apply { writeBytes(b) })

    /** Plays the picker or camera: answers the activity the bridge started, [output] written to EXTRA_OUTPUT. */
    private fun answerWith(code: Int, data: Intent? = null, output: ByteArray? = null): Intent {
        // Takes the intent the bridge started most recently for a result; it fails if none was
        // started.
        val req = shadowOf(activity).nextStartedActivityForResult.intent
        output?.let { b ->
            val out = req.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            activity.contentResolver.openOutputStream(out)!!.use { it.write(b) }
        }
        // Delivers the result to the activity as if the started app had finished.
        shadowOf(activity).receiveResult(req, code, data)
        return req
    }

    private fun sentUrl(r: JSONObject, type: Int): String {
        val m = ok(r).getJSONObject("message")
        assertEquals(type, m.getInt("type"))
        val c = m.getString("content")
        // A type 1 image carries its url as plain content; the other types used here, 3 and 4,
        // carry JSON with a url field.
        return if (type == 1) c else JSONObject(c).getString("url")
    }

    @Test
    fun pickedPhotoAndVideoAreUploadedInChunksAndSent() {
        val (_, b) = friends()
        val png = bytes(100_000)
        val mp4 = bytes(150_000)
        val (photo, video) = uri("p.png", png) to uri("v.mp4", mp4)
        bridge.pickPhoto("photo")
        // The picked photo's uri is answered back under the callback id "photo".
        answerWith(RESULT_OK, Intent().setData(photo))
        assertEquals("$photo", ok(answer("photo")).getJSONArray("uris").getString(0))
        bridge.pickVideo("cancel")
        // A canceled picker answers with the message 已取消.
        answerWith(RESULT_CANCELED)
        assertEquals("已取消", answer("cancel").getString("message"))
        bridge.pickVideo("video")
        answerWith(RESULT_OK, Intent().setData(video))
        val picked = ok(answer("video"))
        // The video pick reports the MIME type derived from the mp4 extension, plus a path that
        // messageSendVideo takes.
        assertEquals("video/mp4", picked.getString("mime"))

        // The image is sent by uri; its url keeps the .png extension and serves the same 100 000
        // bytes.
        val img = sentUrl(call { messageSendImage(it, 1, "${b.id}", "$photo") }, 1)
        assertTrue(img.endsWith(".png"))
        assertArrayEquals(png, fetch(img))
        val vid = sentUrl(call { messageSendVideo(it, 1, "${b.id}", picked.getString("path")) }, 4)
        assertArrayEquals(mp4, fetch(vid))
    }

    @Test
    fun cameraCapturesAreSentThroughTheFileProviderAndACancelAnswersCanceled() {
        val (_, b) = friends()
        val shot = bytes(70_000)
        bridge.cameraCapturePhoto("photo", 1, "${b.id}")
        // A capture sends straight to b, so the reply under "photo" is already the sent message,
        // of type 1.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, answerWith(RESULT_OK, output = shot).action)
        assertArrayEquals(shot, fetch(sentUrl(answer("photo"), 1)))

        val clip = bytes(140_000)
        bridge.cameraCaptureVideo("video", 1, "${b.id}")
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, answerWith(RESULT_OK, output = clip).action)
        assertArrayEquals(clip, fetch(sentUrl(answer("video"), 4)))

        bridge.cameraCapturePhoto("cancel", 1, "${b.id}")
        answerWith(RESULT_CANCELED)
        // A canceled capture answers ok with canceled=true, whereas the canceled picker answered
        // with a message.
        assertTrue(ok(answer("cancel")).getBoolean("canceled"))
    }

    @Test
    fun aRecordingOfAtLeastASecondIsSentAsVoice() {
        val (_, b) = friends()
        // The microphone, paced like a real one.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(a: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                Thread.sleep(10)
                return size
            }
        })
        try {
            ok(call { startRecord(it) })
            // Stopped at once, the recording is under the one-second minimum, so it is canceled
            // instead of sent.
            assertTrue(ok(call { stopRecord(it, 1, "${b.id}", true) }).getBoolean("canceled"))
            ok(call { startRecord(it) })
            Thread.sleep(1100) // the 1 s minimum is wall-clock time
            // Sent as type 3. The fetched file starts with RIFF and is longer than 44 bytes, the
            // size of a WAV header.
            val wav = fetch(sentUrl(call { stopRecord(it, 1, "${b.id}", true) }, 3))
            assertEquals("RIFF", String(wav, 0, 4))
            assertTrue(wav.size > 44)
            // A stop with no recording running is refused with 未在录音.
            assertEquals("未在录音", call { stopRecord(it, 1, "${b.id}", true) }.getString("message"))
        } finally {
            // Restores the default source so that later tests are unaffected.
            ShadowAudioRecord.clearSource()
        }
    }
}
