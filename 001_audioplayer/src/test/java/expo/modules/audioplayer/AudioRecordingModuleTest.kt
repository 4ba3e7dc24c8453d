/*
 * Drives AudioRecordingModule through its definition's call and checks the events it sends while
 * recording. The ShadowAudioRecord source sleeps 5 ms per read and returns four bytes each time:
 * full scale on the first read and silence after that. The first event is therefore the loud one
 * and the later ones are quiet. Events are kept by body only, and cleanup stops recording after
 * each test.
 */
package expo.modules.audioplayer

import android.media.AudioRecord
import android.os.Parcel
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioRecordingModuleTest {
  private val events = LinkedBlockingQueue<Map<String, Any?>>()
  private val recorder = AudioRecordingModule().apply {
    appContext = AppContext(RuntimeEnvironment.getApplication()) { _, body -> events.add(body) }
  }.definition()
  /** The microphone gives one full-scale read (32767, -32768), then silence. */
  private val fullScale = byteArrayOf(0xFF.toByte(), 0x7F, 0x00, 0x80.toByte())
  /**
   * Starts at zero in every test, since JUnit makes a new instance per test, so each test's first
   * read is the loud one.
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

  /** A microphone that can't be opened while denied, as without the permission: the recorder stays uninitialized. */
  @Implements(AudioRecord::class)
  class DeniedMicrophone {
    companion object {
      /**
       * It is static, so it outlives a test; the test that uses this shadow sets it first.
       */
      var denied = true

      /**
       * A fixed minimum buffer size, so that sizing the recorder succeeds under this shadow.
       */
      @JvmStatic @Implementation
      fun native_get_min_buff_size(sampleRate: Int, channels: Int, format: Int) = 4096
    }

    @Implementation
    fun native_setup(record: Any?, attributes: Any?, sampleRate: IntArray?, channelMask: Int, channelIndexMask: Int,
                     format: Int, bufferSize: Int, session: IntArray?, source: Parcel?, nativeRecord: Long,
                     sharedHistoryMs: Int, halFlags: Int) = if (denied) -20 else AudioRecord.SUCCESS
  }

  private fun next() = events.poll(5, TimeUnit.SECONDS)!!

  @Test
  fun startRecordingInitializesTheRecorderAndSendsAudioWithItsVolume() {
    // There is no initializeRecorder call first: startRecording makes the recorder itself.
    recorder.call("startRecording")

    val loud = next()
    assertArrayEquals(fullScale, Base64.decode(loud["data"] as String, Base64.NO_WRAP))
    // A full-scale read has volume 1, and the silent read after it has volume 0 with four zero
    // bytes as data.
    assertEquals(1.0f, loud["volume"] as Float, 1e-6f)
    assertEquals(mapOf("data" to Base64.encodeToString(ByteArray(4), Base64.NO_WRAP), "volume" to 0f), next())
  }

  @Test
  fun pauseRecordingStopsTheEventsAndStartRecordingResumesThem() {
    recorder.call("initializeRecorder")
    recorder.call("startRecording")
    next()
    recorder.call("pauseRecording")
    // Drops events sent before the pause took effect, so only later ones count.
    events.clear()
    assertNull(events.poll(100, TimeUnit.MILLISECONDS))

    recorder.call("startRecording")
    assertNotNull(next())
  }

  @Test
  @Config(shadows = [DeniedMicrophone::class])
  fun aRecorderThatFailedToOpenIsReleasedAndMadeAgain() {
    DeniedMicrophone.denied = true
    // With the microphone denied, startRecording throws instead of recording.
    assertThrows(Exception::class.java) { recorder.call("startRecording") }

    DeniedMicrophone.denied = false
    recorder.call("initializeRecorder")
    // This succeeds now: the recorder that failed to open was dropped and a new one made.
    recorder.call("startRecording")
  }
}
