/*
 * Drives AudioPlayerModule through its definition's call, as the host would, and checks both the
 * events it sends and the bytes it writes to each track. Robolectric's ShadowAudioTrack hands
 * every write to listener, which records the track and bytes in writes and then waits on hold. A
 * test that swaps in a latch of one can therefore keep a track busy mid-write until it counts
 * down. Events arrive in events through the AppContext, and field reads the module's private
 * tracks, pool and visualizer by reflection.
 */
package expo.modules.audioplayer

import android.media.AudioTrack
import android.media.SoundPool
import android.media.audiofx.Visualizer
import android.util.Base64
import expo.modules.kotlin.AppContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowVisualizer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AudioPlayerModuleTest {
  private val events = LinkedBlockingQueue<Pair<String, Map<String, Any?>>>()
  private val writes = LinkedBlockingQueue<Pair<AudioTrack, ByteArray>>()
  /** Each track write waits here, so that a test can act while audio plays. */
  @Volatile private var hold = CountDownLatch(0)
  private val listener = ShadowAudioTrack.OnAudioDataWrittenListener { track, data, _ ->
    writes.add(track to data)
    // Blocks inside the write call itself, so the writing thread stays there until hold is counted
    // down.
    hold.await()
  }
  private val module = AudioPlayerModule().apply {
    appContext = AppContext(RuntimeEnvironment.getApplication()) { name, body -> events.add(name to body) }
  }
  private val player = module.definition().apply { call("initializePlayer") }

  init {
    // ShadowAudioTrack keeps its listeners statically, so this one must be removed in release or
    // it would also record the next tests' writes.
    ShadowAudioTrack.addAudioDataListener(listener)
  }

  @After
  fun release() {
    hold.countDown()
    ShadowAudioTrack.removeAudioDataListener(listener)
  }

  /**
   * Packs each value as a 16-bit little-endian sample cut to a Short: pcm(1, -2, 3) gives the six
   * bytes 01 00 FE FF 03 00.
   */
  private fun pcm(vararg samples: Int): ByteArray {
    val buffer = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
    samples.forEach { buffer.putShort(it.toShort()) }
    return buffer.array()
  }

  /**
   * A 44-byte header that carries only the RIFF and WAVE tags, with the other 36 bytes zero;
   * playAudio is expected to drop all 44 bytes.
   */
  private fun wav(pcm: ByteArray) =
    "RIFF".toByteArray() + ByteArray(4) + "WAVE".toByteArray() + ByteArray(32) + pcm

  private fun base64(data: ByteArray) = Base64.encodeToString(data, Base64.NO_WRAP)

  private fun next() = events.poll(5, TimeUnit.SECONDS)

  private fun nextWrite() = writes.poll(5, TimeUnit.SECONDS)!!

  private fun playing(playing: Boolean) = "onPlaybackStatusChange" to mapOf("playing" to playing)

  private fun finished(id: String) = "onAudioPlaybackFinished" to mapOf("id" to id)

  private fun field(name: String): Any =
    AudioPlayerModule::class.java.getDeclaredField(name).apply { isAccessible = true }.get(module)!!

  @Test
  fun playAudioWritesQueuedItemsInOrderAndReportsThem() {
    // Holds writes so that b is queued before a has finished playing.
    hold = CountDownLatch(1)
    player.call("playAudio", "a", base64(pcm(1, -2, 3)))
    player.call("playAudio", "b", base64(wav(pcm(400, -500))))
    hold.countDown()

    // One playing status brackets the whole queue: true before a, false only after b, with each
    // item's finished event in between.
    assertEquals(listOf(playing(true), finished("a"), finished("b"), playing(false)), List(4) { next() })
    val queuedTrack = field("pingoTrack")
    val first = nextWrite()
    val second = nextWrite()
    assertSame(queuedTrack, first.first)
    assertSame(queuedTrack, second.first)
    assertArrayEquals(pcm(1, -2, 3), first.second)
    // The WAV item is written without its 44-byte header, while the bare PCM item is written
    // unchanged.
    assertArrayEquals(pcm(400, -500), second.second)
  }

  @Test
  fun playAudioPlaysAChunkQueuedWhileTheQueueFinishes() {
    var late = true
    module.appContext = AppContext(RuntimeEnvironment.getApplication()) { name, body ->
      events.add(name to body)
      // Queues b from inside the handler of the stop event, so the call races the end of the
      // queue's run; late makes this happen only once.
      if (body == mapOf("playing" to false) && late) {
        late = false
        player.call("playAudio", "b", base64(pcm(2)))
      }
    }
    player.call("playAudio", "a", base64(pcm(1)))

    // The late chunk starts a second run with its own true and false statuses instead of being
    // lost.
    assertEquals(listOf(playing(true), finished("a"), playing(false), playing(true), finished("b"), playing(false)),
      List(6) { next() })
  }

  @Test
  fun playAudioThrowsOnInvalidBase64() {
    // A payload that is not Base64 makes the call itself throw IllegalArgumentException.
    assertThrows(IllegalArgumentException::class.java) { player.call("playAudio", "a", "not base64!") }
  }

  @Test
  fun playStandaloneAudioPlaysOnItsOwnTrack() {
    player.call("playStandaloneAudio", "s", base64(pcm(7, 8, 9)))

    // A standalone clip sends only its finished event, with no playing status before it.
    assertEquals(finished("s"), next())
    val (track, data) = nextWrite()
    assertSame(field("standaloneTrack"), track)
    assertArrayEquals(pcm(7, 8, 9), data)
  }

  @Test
  fun aSecondClipWaitsUntilTheFirstHasLeftTheStandaloneTrack() {
    hold = CountDownLatch(1)
    player.call("playStandaloneAudio", "s", base64(pcm(1)))
    nextWrite()
    player.call("playWebRTCRecordedAudio", "r", base64(pcm(2, 0)))
    // For 300 ms nothing more is written, because the recorded clip waits for the same standalone
    // track while s holds it.
    assertNull(writes.poll(300, TimeUnit.MILLISECONDS))

    hold.countDown()
    // Recorded audio keeps every other sample, so pcm(2, 0) is written as pcm(2).
    assertArrayEquals(pcm(2), nextWrite().second)
    assertEquals(listOf(finished("s"), finished("r")), List(2) { next() })
    assertNull(events.poll(100, TimeUnit.MILLISECONDS))
  }

  @Test
  fun playWebRTCRecordedAudioKeepsEveryOtherSampleAndBoostsQuietPeaks() {
    // In the first case the kept samples 1000, -6000 and 3000 come back four times as large, while
    // the second keeps 50, -60 and the third keeps 30000, -100 unchanged. The 9000s at odd
    // positions never count, since they are dropped.
    val cases = listOf(
      pcm(1000, 7, -6000, 9, 3000, 5) to pcm(4000, -24000, 12000),
      pcm(50, 9000, -60, 9000) to pcm(50, -60),
      pcm(30000, 1, -100, 1) to pcm(30000, -100),
    )
    for ((input, expected) in cases) {
      player.call("playWebRTCRecordedAudio", "r", base64(input))
      assertEquals(finished("r"), next())
      assertArrayEquals(expected, nextWrite().second)
    }
  }

  @Test
  fun playWavFromFileSkipsTheHeaderAndPlaysOnTheQueuedTrack() {
    val file = File.createTempFile("clip", ".wav").apply { deleteOnExit() }
    // The header is 44 bytes of 1 with no RIFF tag, yet it is still skipped: the file path drops
    // 44 bytes whatever they hold.
    file.writeBytes(ByteArray(44) { 1 } + pcm(11, -12))

    player.call("playWavFromFile", "w", file.path)

    // Unlike standalone clips, a file plays on the queued track, so it reports playing true and
    // false around its finished event.
    assertEquals(listOf(playing(true), finished("w"), playing(false)), List(3) { next() })
    val (track, data) = nextWrite()
    assertSame(field("pingoTrack"), track)
    assertArrayEquals(pcm(11, -12), data)
  }

  @Test
  fun playSoundEffectLoadsOnceAndPlaysFromTheCache() {
    val soundPool = shadowOf(field("soundPool") as SoundPool)

    player.call("playSoundEffect", "/sounds/ding.wav")
    // Nothing plays until the pool reports the load; that notice then plays the waiting request
    // once.
    assertTrue(soundPool.getPathPlaybacks("/sounds/ding.wav").isEmpty())
    soundPool.notifyPathLoaded("/sounds/ding.wav", true)
    assertEquals(1, soundPool.getPathPlaybacks("/sounds/ding.wav").size)
    player.call("playSoundEffect", "/sounds/ding.wav")
    // The second call plays straight from the cache, with no load to wait for.
    assertEquals(2, soundPool.getPathPlaybacks("/sounds/ding.wav").size)

    player.call("playSoundEffect", "/sounds/broken.wav")
    soundPool.notifyPathLoaded("/sounds/broken.wav", false)
    assertTrue(soundPool.getPathPlaybacks("/sounds/broken.wav").isEmpty())
  }

  @Test
  fun interruptPlaybackStopsQueuedAndStandaloneAudio() {
    hold = CountDownLatch(1)
    player.call("playAudio", "q", base64(pcm(1)))
    player.call("playStandaloneAudio", "s", base64(pcm(2)))
    nextWrite()
    nextWrite()
    assertEquals(playing(true), next())

    player.call("interruptPlayback")

    // The order of the two events isn't fixed, so they are compared as a set.
    assertEquals(setOf(playing(false), finished("s")), setOf(next(), next()))
    // No finished event arrives for q: an interrupted queued item is not reported as finished.
    assertNull(events.poll())
  }

  @Test
  fun frequencyBandsComeFromCapturesWhileQueuedAudioPlays() {
    val visualizer = shadowOf(field("visualizer") as Visualizer)
    visualizer.setSource(object : ShadowVisualizer.VisualizerSource {
      override fun getFft(fft: ByteArray): Int {
        // Bins of about 23.4 Hz: bin 4 (magnitude 15) is in band 0, bin 5 (magnitude 10, under
        // 15) is left out, bin 9 (40) is in bands 1 and 2, bin 14 (29) in bands 2 and 3.
        mapOf(4 to (9 to 12), 5 to (6 to 8), 9 to (0 to 40), 14 to (20 to 21)).forEach { (bin, value) ->
          fft[bin * 2] = value.first.toByte()
          // Visualizer FFT bytes hold each bin as a real part followed by an imaginary part, so
          // bin 4 has magnitude √(9² + 12²) = 15.
          fft[bin * 2 + 1] = value.second.toByte()
        }
        return Visualizer.SUCCESS
      }
    })
    visualizer.triggerDataCapture()
    // A capture while nothing is queued gives no event.
    assertNull(events.poll())

    hold = CountDownLatch(1)
    player.call("playAudio", "q", base64(pcm(1)))
    nextWrite()
    visualizer.triggerDataCapture()

    assertEquals(playing(true), next())
    // Each band sums the magnitudes of its bins, so band 2 is 40 + 29 = 69.
    assertEquals("onFrequencyData" to mapOf("bands" to listOf(15f, 40f, 69f, 29f)), next())
  }
}
