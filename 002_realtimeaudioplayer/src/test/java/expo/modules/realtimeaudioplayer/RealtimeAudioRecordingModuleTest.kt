/*
 * Checks RealtimeAudioRecordingModule the same way AudioRecordingModuleTest checks the other
 * recorder. A ShadowAudioRecord source gives one full-scale four-byte read and then silence, 5 ms
 * apart, and the events are collected by body. Unlike AudioRecordingModule, this module must be
 * initialized before startRecording.
 */
package expo.modules.realtimeaudioplayer

import android.util.Base64
import expo.modules.kotlin.AppContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RealtimeAudioRecordingModuleTest {
    private val events = LinkedBlockingQueue<Map<String, Any?>>()
    private val recorder = RealtimeAudioRecordingModule().apply {
        appContext = AppContext(RuntimeEnvironment.getApplication()) { _, body -> events.add(body) }
    }.definition()
    /** The microphone gives one full-scale read (32767, -32768), then silence. */
    private val fullScale = byteArrayOf(0xFF.toByte(), 0x7F, 0x00, 0x80.toByte())
    /**
     * Starts at zero in each new test instance, so the first read of every test is the loud one.
     */
    private var reads = 0

    init {
        ShadowAudioRecord.setSourceProvider {
            object : ShadowAudioRecord.AudioRecordSource {
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    Thread.sleep(5)
                    (if (reads++ == 0) fullScale else ByteArray(4)).copyInto(data, offset)
                    return 4
                }
            }
        }
    }

    @After
    fun cleanup() {
        recorder.call("cleanupRecording")
    }

    private fun next() = events.poll(5, TimeUnit.SECONDS)!!

    @Test
    fun recordingSendsAudioWithItsVolumeUntilPausedAndAgainWhenResumed() {
        recorder.call("initializeRecorder")
        recorder.call("startRecording")

        val loud = next()
        assertArrayEquals(fullScale, Base64.decode(loud["data"] as String, Base64.NO_WRAP))
        assertEquals(1.0f, loud["volume"] as Float, 1e-6f)
        assertEquals(0f, next()["volume"])

        recorder.call("pauseRecording")
        // Drops what was sent before the pause took effect; after that, nothing arrives for 100
        // ms.
        events.clear()
        assertNull(events.poll(100, TimeUnit.MILLISECONDS))
        // startRecording also resumes a paused recorder.
        recorder.call("startRecording")
        assertNotNull(next())
    }

    @Test
    fun startRecordingThrowsWithoutAnInitializedRecorder() {
        // Without initializeRecorder, startRecording throws with this message instead of making a
        // recorder.
        assertEquals("AudioRecord is null", assertThrows(Exception::class.java) { recorder.call("startRecording") }.message)

        recorder.call("initializeRecorder")
        // cleanupRecording drops the recorder, so starting again needs another initializeRecorder.
        recorder.call("cleanupRecording")
        assertEquals("AudioRecord is null", assertThrows(Exception::class.java) { recorder.call("startRecording") }.message)
    }
}
