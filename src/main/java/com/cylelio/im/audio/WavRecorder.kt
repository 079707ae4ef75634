/*
 * Records 16 kHz mono 16-bit microphone PCM into a WAV file on a background thread. start opens
 * the recorder and launches a writer thread, which writes a blank 44-byte header and then audio
 * data. stop clears the shared volatile flag so the writer leaves its loop and patches the header
 * with the real sizes; it then waits for the thread and releases the recorder.
 */
package com.cylelio.im.audio

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.File
import java.io.RandomAccessFile

/**
 * Captures microphone PCM and writes it as a 16 kHz / mono / 16-bit WAV file.
 */
class WavRecorder {
    /**
     * Set only after a successful start and cleared by stop, so stop uses it to tell whether a
     * recording is running.
     */
    private var record: AudioRecord? = null
    /**
     * Written by the stopping thread and polled by the writer thread, so volatile is needed for
     * the loop to see the change.
     */
    @Volatile
    private var recording = false
    private var thread: Thread? = null

    fun start(file: File) {
        val minBuf = AudioRecord.getMinBufferSize(
            SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuf <= 0) throw IllegalStateException("录音初始化失败")
        // The same doubled size is used for the read buffer in the writer thread.
        val bufSize = minBuf * 2
        val ar = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufSize
        )
        // The constructor can still leave the recorder uninitialized, and it is released here
        // because it is never stored.
        if (ar.state != AudioRecord.STATE_INITIALIZED) {
            ar.release()
            throw IllegalStateException("麦克风不可用")
        }
        record = ar
        // Set before the thread starts, so its loop runs on the first check.
        recording = true
        ar.startRecording()

        thread = Thread {
            RandomAccessFile(file, "rw").use { raf ->
                // Placeholder 44-byte header; sizes are patched in once the
                // total data length is known.
                raf.setLength(0)
                raf.write(ByteArray(44))
                val buf = ByteArray(bufSize)
                // Reads returning zero or a negative error code are skipped rather than written.
                while (recording) {
                    val n = ar.read(buf, 0, buf.size)
                    if (n > 0) raf.write(buf, 0, n)
                }
                // For example, 2 s of audio is 16000 × 2 bytes × 2 = 64000 data bytes, which gives
                // a RIFF size of 64036.
                writeWavHeader(raf, raf.length() - 44)
            }
        }.also { it.start() }
    }

    /** @return false when no recording was running or waiting for the writer thread was interrupted. */
    fun stop(): Boolean {
        // Returns false without touching the thread when start never succeeded or stop already
        // ran.
        record ?: return false
        recording = false
        return try {
            // join returns normally on its 3 s timeout, so only an interruption reaches the catch.
            thread?.join(3000)
            true
        } catch (e: Exception) {
            false
        } finally {
            // Each call is guarded so a failure in one still clears both fields for a later start.
            try { record?.stop() } catch (_: Exception) {}
            try { record?.release() } catch (_: Exception) {}
            record = null
            thread = null
        }
    }

    private fun writeWavHeader(raf: RandomAccessFile, dataLen: Long) {
        raf.seek(0)
        fun s(tag: String) = raf.write(tag.toByteArray(Charsets.UTF_8))
        fun i(v: Int) = raf.write(byteArrayOf(
            (v and 0xff).toByte(), (v shr 8 and 0xff).toByte(),
            (v shr 16 and 0xff).toByte(), (v shr 24 and 0xff).toByte()))
        fun h(v: Int) = raf.write(byteArrayOf((v and 0xff).toByte(), (v shr 8 and 0xff).toByte()))

        s("RIFF"); i((36 + dataLen).toInt()); s("WAVE")
        s("fmt "); i(16); h(1); h(CHANNELS)
        // Byte rate is 16000 × 1 × 16 / 8 = 32000, and block align is 1 × 16 / 8 = 2.
        i(SAMPLE_RATE); i(SAMPLE_RATE * CHANNELS * BITS / 8)
        h(CHANNELS * BITS / 8); h(BITS)
        s("data"); i(dataLen.toInt())
    }

    private companion object {
        const val SAMPLE_RATE = 16000
        const val CHANNELS = 1
        const val BITS = 16
    }
}
