/*
 * Reads the module class names from each part's expo-module.config.json and builds each module by
 * reflection. Each module gets an AppContext that prints its events, and modules and definitions
 * are kept by the definition's name. run then installs the device shadows and calls the player,
 * both recorders and the session in turn. Its local call prints each call with its result or
 * exception, then sleeps so the events print under it. Private fields read by reflection tie the
 * shadows to the player's own visualizer, queued track and sound pool.
 */
package example

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.AudioTrack
import android.media.SoundPool
import android.media.audiofx.Visualizer
import android.util.Base64
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVisualizer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

/**
 * Does the host's part for the four modules, as an app's JavaScript would, under Robolectric, which
 * stands in for the device; Robolectric's shadows get the device's part: the microphone's tone,
 * the sound effect's load, one FFT capture and the communication device. Started by the command in
 * README.md.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
  private val toneHz = 220

  /** A quarter second of the tone as 16-bit mono PCM at [rate]. */
  private fun tone(rate: Int): ByteArray {
    // Holds rate / 4 samples of two bytes each, so rate / 2 bytes: tone(24000) gives 6000 samples,
    // or 12000 bytes, a quarter second at 24000 Hz with amplitude 8000.
    val buffer = ByteBuffer.allocate(rate / 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until rate / 4) buffer.putShort((8000 * sin(2 * PI * toneHz * i / rate)).toInt().toShort())
    return buffer.array()
  }

  /**
   * A standard 44-byte PCM WAV header: chunk size 36 plus the data, a 16-byte fmt chunk of format
   * 1, one channel, 24000 Hz, 48000 bytes a second and 2-byte frames of 16 bits, then the data
   * chunk.
   */
  private fun wav(pcm: ByteArray): ByteArray = ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN)
    .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray()).putInt(16)
    .putShort(1).putShort(1).putInt(24000).putInt(48000).putShort(2).putShort(16)
    .put("data".toByteArray()).putInt(pcm.size).put(pcm).array()

  private fun base64(data: ByteArray) = Base64.encodeToString(data, Base64.NO_WRAP)

  /**
   * Prints only the length of a Base64 data field, so recorder events stay one short line each.
   */
  private fun printable(body: Map<String, Any?>) =
    body.mapValues { (key, value) -> if (key == "data") "${(value as String).length} base64 characters" else value }

  private fun field(module: Module, name: String): Any =
    module.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(module)!!

  @Test
  fun run() {
    ShadowLog.stream = System.out
    val context = RuntimeEnvironment.getApplication()
    val modules = mutableMapOf<String, Module>()
    val definitions = mutableMapOf<String, ModuleDefinition>()
    for (part in listOf("../001_audioplayer", "../002_realtimeaudioplayer")) {
      // These are relative paths resolved against the working directory, and each file's
      // android.modules array names the module classes to build.
      val classes = JSONObject(File(part, "expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
      for (i in 0 until classes.length()) {
        val module = Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance() as Module
        module.appContext = AppContext(context) { name, body -> println("  event $name ${printable(body)}") }
        val definition = module.definition()
        println("loaded ${definition.name}: functions ${definition.functions.keys}, events ${definition.events}")
        modules[definition.name] = module
        definitions[definition.name] = definition
      }
    }

    fun call(module: String, function: String, vararg args: Any?) {
      println("$module.$function(${args.joinToString { if (it is String && it.length > 60) "${it.length} characters" else "$it" }})")
      // runCatching keeps one throwing function from ending the run, and the exception is printed
      // instead.
      val result = runCatching { definitions.getValue(module).call(function, *args) }
      println("  " + result.fold({ "returned $it" }, { "threw $it" }))
      Thread.sleep(300) // lets the events of this call print before the next one
    }

    // The device: a tone on the microphone, taking as long as real audio would.
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        private val pcm = tone(24000)
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
          // Caps the read at the tone's 12000 bytes and clears the low bit, so a read always ends
          // on a whole 16-bit sample: a request for 4097 bytes gets 4096, copied from the tone's
          // start.
          val bytes = minOf(size, pcm.size) and 1.inv()
          pcm.copyInto(data, offset, 0, bytes)
          // At 24000 two-byte samples a second the tone runs 48 bytes per millisecond, so 4096
          // bytes take 85 ms.
          Thread.sleep(bytes / 48L)
          return bytes
        }
      }
    }
    // The device: the built-in speaker, among its communication devices.
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
    // Gives activateAudioSession a speaker to pick as the communication device.
    shadowOf(audioManager).addAvailableCommunicationDevice(speaker, false)

    call("AudioPlayer", "initializePlayer")
    val player = modules.getValue("AudioPlayer")
    // The device: one FFT capture while the queued track plays, the tone's peak in its bin.
    val visualizer = shadowOf(field(player, "visualizer") as Visualizer)
    visualizer.setSource(object : ShadowVisualizer.VisualizerSource {
      override fun getFft(fft: ByteArray): Int {
        // Puts 100 in the real part of the tone's bin, with bins 24000 / fft.size Hz apart: for a
        // 1024-byte capture, 220 × 1024 / 24000 rounds to bin 9, which is byte 18.
        fft[2 * Math.round(toneHz * fft.size / 24000f)] = 100
        return Visualizer.SUCCESS
      }
    })
    val queuedTrack = field(player, "pingoTrack")
    var captured = false
    ShadowAudioTrack.addAudioDataListener { track: AudioTrack, _, _ ->
      if (track === queuedTrack && !captured) {
        captured = true
        visualizer.triggerDataCapture()
      }
    }

    call("AudioPlayer", "playAudio", "first", base64(tone(24000)))
    // This item carries a full WAV header, which playAudio drops before writing.
    call("AudioPlayer", "playAudio", "second", base64(wav(tone(24000))))
    call("AudioPlayer", "playStandaloneAudio", "standalone", base64(tone(24000)))
    // tone(48000) has twice the samples, and keeping every other one leaves 12000 bytes, as long
    // as the other clips.
    call("AudioPlayer", "playWebRTCRecordedAudio", "recorded", base64(tone(48000)))
    val file = File.createTempFile("tone", ".wav").apply { writeBytes(wav(tone(24000))); deleteOnExit() }
    call("AudioPlayer", "playWavFromFile", "file", file.path)
    val soundPool = shadowOf(field(player, "soundPool") as SoundPool)
    // The first call waits for the load; notifying the load plays that request, and the second
    // call plays from the cache, so the count printed is 2.
    call("AudioPlayer", "playSoundEffect", file.path)
    soundPool.notifyPathLoaded(file.path, true) // the device: the sound effect's load completes
    call("AudioPlayer", "playSoundEffect", file.path)
    println("  the SoundPool played ${file.name} ${soundPool.getPathPlaybacks(file.path).size} times")
    call("AudioPlayer", "interruptPlayback")

    for (recorder in listOf("AudioRecording", "RealtimeAudioRecording")) {
      // initializeRecorder comes first because RealtimeAudioRecording's startRecording throws
      // without it; the 300 ms after startRecording lets some tone reads print as events.
      for (function in listOf("initializeRecorder", "startRecording", "pauseRecording", "cleanupRecording")) {
        call(recorder, function)
      }
    }

    call("RealtimeAudioSession", "activateAudioSession")
    println("  audio mode ${audioManager.mode}, communication device type ${audioManager.communicationDevice?.type}")
    call("RealtimeAudioSession", "enableAudioSessionRecording")
    call("RealtimeAudioSession", "deactivateAudioSession")
    println("  audio mode ${audioManager.mode}")
  }
}
