/*
 * Exposes an Expo module for Android that plays 16-bit mono PCM at 24 kHz and reports playback
 * state and frequency data to JavaScript as events. Chunks from playAudio go into a concurrent
 * queue, and a single-thread executor drains them into one streaming track; file playback runs on
 * the same executor and writes to the same track. Standalone and recorded clips each start a new
 * thread, take a shared lock, and write to a second track. A Visualizer on the queued track's
 * session feeds FFT data to processFFT. Until initializePlayer runs, the track and pool fields are
 * null and the safe calls on them do nothing.
 */
package expo.modules.audioplayer

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.SoundPool
import android.media.audiofx.Visualizer
import android.util.Base64
import android.util.Log
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class AudioPlayerModule : Module() {
  private val TAG = "AudioPlayer"

  /**
   * Streaming track shared by processAudioQueue, playFromFile and interrupt; its audio session is
   * the one the visualizer listens to.
   */
  private var pingoTrack: AudioTrack? = null
  /**
   * Written only while standaloneLock is held, but paused and flushed without the lock by a new
   * clip or by interrupt to cut the current clip short.
   */
  private var standaloneTrack: AudioTrack? = null
  private var soundPool: SoundPool? = null
  /**
   * Maps a file path to its SoundPool sound id, so a repeated effect plays without loading again.
   */
  private val loadedSounds = mutableMapOf<String, Int>()
  private val pingoQueue: Queue<AudioItem> = ConcurrentLinkedQueue()
  /**
   * Gates FFT events and decides whether interrupt flushes the queued track.
   */
  private val isPingoPlaying = AtomicBoolean(false)
  private var visualizer: Visualizer? = null
  /**
   * Every track uses this rate in mono 16-bit, so callers must supply audio already in that
   * format; only recorded clips are converted.
   */
  private val sampleRate = 24000
  private val channelConfig = AudioFormat.CHANNEL_OUT_MONO
  private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
  private val fftSize = 1024
  /**
   * Counts file playbacks in progress so status events fire only on the change from 0 to 1 and
   * from 1 to 0.
   */
  private val queuedBuffers = AtomicInteger(0)
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Set and cleared inside the lock by clip threads, and also read and cleared by interrupt on the
   * caller's thread.
   */
  private var currentStandalonePlaybackId: String? = null
  private val isProcessingQueued = AtomicBoolean(false)
  /** Held by the standalone and recorded clip threads, so only one clip writes to the track. */
  private val standaloneLock = Any()

  /**
   * Maps each JavaScript function to a private method; playback work moves to the executor or a
   * new thread, so those calls return without waiting for the audio.
   */
  override fun definition() = ModuleDefinition {
    Name("AudioPlayer")

    Function("initializePlayer") {
      initialize()
    }

    Function("playAudio") { id: String, base64Audio: String ->
      val audioData = decodeBase64PCM(base64Audio)
      pingoQueue.add(AudioItem(id, audioData))
      // Only the caller that flips the flag from false to true submits a drain task, so at most
      // one processAudioQueue is queued or running; it clears the flag when it finishes, then
      // takes that role itself for a chunk queued meanwhile.
      if (isProcessingQueued.compareAndSet(false, true)) {
        executor.execute { processAudioQueue() }
      }
    }

    Function("playStandaloneAudio") { id: String, base64Audio: String ->
      playStandalone(id, base64Audio)
    }

    Function("playWebRTCRecordedAudio") { id: String, base64Audio: String ->
      playRecordedAudio(id, base64Audio)
    }

    Function("playWavFromFile") { id: String, filePath: String ->
        playFromFile(id, filePath)
    }

    Function("playSoundEffect") { filePath: String ->
      playAudioFile(filePath)
    }

    Function("interruptPlayback") {
      interrupt()
    }

    // onPlaybackStatusChange carries a playing flag, onFrequencyData a list of four band sums, and
    // onAudioPlaybackFinished the id of a chunk whose write has returned.
    Events("onPlaybackStatusChange", "onFrequencyData", "onAudioPlaybackFinished")
  }

  private fun initialize() {
    try {
      // A repeated initialization releases the earlier player and forgets sounds loaded into it.
      visualizer?.release()
      pingoTrack?.release()
      standaloneTrack?.release()
      soundPool?.release()
      loadedSounds.clear()
      // Both tracks use only the minimum buffer, so blocking writes return soon after the data is
      // buffered, and playback pace sets the pace of the write loops.
      val minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat)
      pingoTrack = AudioTrack.Builder()
              .setAudioAttributes(
                      AudioAttributes.Builder()
                              .setUsage(AudioAttributes.USAGE_MEDIA)
                              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                              .build()
              )
              .setAudioFormat(
                      AudioFormat.Builder()
                              .setSampleRate(sampleRate)
                              .setChannelMask(channelConfig)
                              .setEncoding(audioFormat)
                              .build()
              )
              .setBufferSizeInBytes(minBufferSize)
              .setTransferMode(AudioTrack.MODE_STREAM)
              .build()

      standaloneTrack = AudioTrack.Builder()
              .setAudioAttributes(
                      AudioAttributes.Builder()
                              .setUsage(AudioAttributes.USAGE_MEDIA)
                              .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                              .build()
              )
              .setAudioFormat(
                      AudioFormat.Builder()
                              .setSampleRate(sampleRate)
                              .setChannelMask(channelConfig)
                              .setEncoding(audioFormat)
                              .build()
              )
              .setBufferSizeInBytes(minBufferSize)
              .setTransferMode(AudioTrack.MODE_STREAM)
              .build()

      // Up to three effects play at once, apart from both tracks.
      soundPool = SoundPool.Builder()
              .setMaxStreams(3)
              .setAudioAttributes(
                      AudioAttributes.Builder()
                              .setUsage(AudioAttributes.USAGE_MEDIA)
                              .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                              .build()
              )
              .build()

      pingoTrack?.let {
        // Because it watches only the queued track's session, frequency data reflects queued
        // chunks and file playback, not standalone clips or effects.
        visualizer = Visualizer(it.audioSessionId).apply {
          setCaptureSize(fftSize)
          setDataCaptureListener(object : Visualizer.OnDataCaptureListener {
            override fun onWaveFormDataCapture(visualizer: Visualizer?, waveform: ByteArray?, samplingRate: Int) {
            }
            override fun onFftDataCapture(visualizer: Visualizer?, fft: ByteArray?, samplingRate: Int) {
              if (fft != null) processFFT(fft)
            }
          }, Visualizer.getMaxCaptureRate() / 2, false, true)
          setEnabled(true)
        }
      }
    } catch (e: Exception) {
      // The failure is only logged, so the JavaScript caller gets no error.
      Log.e(TAG, "Failed to initialize audio player", e)
    }
  }

  /**
   * Runs on the executor. It starts the track, writes each chunk in order, and emits a finished
   * event per chunk. Once the queue is empty it reports not playing and clears the drain flag,
   * then checks the queue again. This catches a chunk added between the last poll and the flag
   * reset, which would otherwise wait for the next playAudio call.
   */
  private fun processAudioQueue() {
    isPingoPlaying.set(true)
    pingoTrack?.play()
    sendEvent("onPlaybackStatusChange", mapOf("playing" to true))

    while (true) {
      val audioItem = pingoQueue.poll() ?: break
      try {
        // Without a track, stop draining the queue
        val track = pingoTrack ?: break
        // In stream mode this write blocks until every byte is buffered, so the finished event
        // means buffered, with up to one buffer of audio still to be heard.
        track.write(audioItem.audioData, 0, audioItem.audioData.size)
        sendEvent("onAudioPlaybackFinished", mapOf("id" to audioItem.id))
      } catch (e: Exception) {
        // A failing chunk is logged and skipped, and the loop moves on to the next.
        Log.e(TAG, "Error writing audio data", e)
      }
    }
    isPingoPlaying.set(false)
    sendEvent("onPlaybackStatusChange", mapOf("playing" to false))
    isProcessingQueued.set(false)
    if (pingoQueue.isNotEmpty() && isProcessingQueued.compareAndSet(false, true)) {
      executor.execute { processAudioQueue() }
    }
  }

  private fun playStandalone(id: String, base64Audio: String) {
    // Each call gets its own thread, so the blocking write below never holds up the JavaScript
    // caller.
    Thread {
      try {
        // Pausing and flushing drops any earlier standalone audio and ends its blocking write. Its
        // thread then reports its id and releases the lock before the new clip starts.
        standaloneTrack?.pause()
        standaloneTrack?.flush()
        synchronized(standaloneLock) {
          currentStandalonePlaybackId?.let {
            sendEvent("onAudioPlaybackFinished", mapOf("id" to it))
          }
          val audioData = decodeBase64PCM(base64Audio)
          currentStandalonePlaybackId = id
          standaloneTrack?.play()
          // Holds the lock until the whole clip is buffered, or until a pause and flush from
          // another clip or interrupt ends the write early.
          standaloneTrack?.write(audioData, 0, audioData.size, AudioTrack.WRITE_BLOCKING)
          // Stopping a streaming track lets the data already written play out before it halts.
          standaloneTrack?.stop()
          currentStandalonePlaybackId = null
          sendEvent("onAudioPlaybackFinished", mapOf("id" to id))
        }
      } catch (e: Exception) {
        Log.e(TAG, "Failed to play standalone audio", e)
      }
    }.start()
  }

  private fun playRecordedAudio(id: String, base64Audio: String) {
    Thread {
      try {
        standaloneTrack?.pause()
        standaloneTrack?.flush()
        synchronized(standaloneLock) {
          currentStandalonePlaybackId?.let {
            sendEvent("onAudioPlaybackFinished", mapOf("id" to it))
          }
          // --- Decode 48kHz 16-bit PCM ---
          val raw48k = decodeBase64PCM(base64Audio)

          // --- Downsample to sampleRate (24kHz) ---
          val ratio = 48000 / sampleRate
          // With sampleRate 24000 the ratio is 48000 / 24000 = 2, so every second sample is kept;
          // at 48000 the ratio would be 1 and the data would pass through unchanged.
          val downsampled = if (ratio > 1) downsamplePCM16(raw48k, ratio) else raw48k

          // --- Normalize peak amplitude ---
          val finalPcm = peakNormalize(downsampled)

          currentStandalonePlaybackId = id
          standaloneTrack?.play()
          standaloneTrack?.write(finalPcm, 0, finalPcm.size, AudioTrack.WRITE_BLOCKING)
          standaloneTrack?.stop()
          currentStandalonePlaybackId = null
          sendEvent("onAudioPlaybackFinished", mapOf("id" to id))
        }
      } catch (e: Exception) {
        Log.e(TAG, "Failed to play WebRTC recorded audio", e)
      }
    }.start()
  }

  /**
   * Keeps the sample at index i * factor and drops the rest, without averaging. For example, 10
   * bytes (5 samples) with factor 2 give an output size of 2, keeping samples 0 and 2; the odd
   * last sample is dropped.
   */
  private fun downsamplePCM16(data: ByteArray, factor: Int): ByteArray {
    val input = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)
    val outputSize = (data.size / 2) / factor
    val output = ByteBuffer.allocate(outputSize * 2).order(ByteOrder.LITTLE_ENDIAN)

    for (i in 0 until outputSize) {
      // Absolute reads by byte offset leave the input position alone, while relative puts move the
      // output forward.
      val sample = input.getShort(i * factor * 2)
      output.putShort(sample)
    }

    return output.array()
  }

  /**
   * Scales the clip so its loudest sample reaches targetPeak, and only ever makes audio louder.
   * For example, a peak of 8000 gives a gain of 3.0, which turns a sample of -5000 into -15000. A
   * peak of 30000 gives a gain of 0.8, so the data comes back unchanged.
   */
  private fun peakNormalize(data: ByteArray, targetPeak: Short = 24000): ByteArray {
    try {
      // Basic bounds checking
      if (data.size < 2) return data
      val sampleCount = data.size / 2
      val input = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN)

      // Find peak amplitude
      var peak = 0

      for (i in 0 until sampleCount) {
        // Widening to Int before abs keeps -32768 as 32768 rather than overflowing a Short.
        val amplitude = kotlin.math.abs(input.getShort(i * 2).toInt())
        if (amplitude > peak) peak = amplitude
      }

      // Avoid amplifying silence or tiny noise
      if (peak < 100) return data // Threshold of 100 out of 32767

      // Calculate gain factor
      val gain = targetPeak.toFloat() / peak
      if (gain <= 1.0f) return data // No amplification needed

      // Apply gain
      val output = ByteBuffer.allocate(data.size).order(ByteOrder.LITTLE_ENDIAN)
      for (i in 0 until sampleCount) {
        val sample = input.getShort(i * 2)
        // The float product is truncated toward zero, then clamped to the signed 16-bit range
        // before it is stored.
        val scaled = (sample * gain).toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
        output.putShort(scaled)
      }
      return output.array()

    } catch (e: Exception) {
      Log.e(TAG, "peakNormalize failed, returning original audio", e)
      return data
    }
  }

  private fun playFromFile(id: String, filePath: String) {
    // Running on the same single-thread executor means a file write never overlaps a queue drain;
    // it waits behind any drain already submitted.
    executor.execute {
      try {
        // Skip the 44-byte WAV header
        val stream = File(filePath).inputStream().buffered()
        stream.read(ByteArray(44))
        val wavData = stream.readBytes()
        stream.close()
        if (queuedBuffers.incrementAndGet() == 1) {
          isPingoPlaying.set(true)
          sendEvent("onPlaybackStatusChange", mapOf("playing" to true))
        }
        // An empty file still produces both status events but no finished event.
        if (wavData.isNotEmpty()) {
          pingoTrack?.play()
          pingoTrack?.write(wavData, 0, wavData.size)
          sendEvent("onAudioPlaybackFinished", mapOf("id" to id))
        }
        if (queuedBuffers.decrementAndGet() == 0) {
          isPingoPlaying.set(false)
          sendEvent("onPlaybackStatusChange", mapOf("playing" to false))
        }
      } catch (e: Exception) {
        Log.e(TAG, "Failed to play WAV file from path: $filePath", e)
      }
    }
  }

  private fun playAudioFile(filePath: String) {
    // On first use the sound loads asynchronously, and the listener plays it once loading reports
    // status 0; later calls find the cached id and play it at once.
    soundPool?.let { sp ->
      val soundId = loadedSounds[filePath]
      if (soundId != null) {
        // Plays at full left and right volume, priority 1, with no loop and normal rate.
        sp.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f)
      } else {
        sp.setOnLoadCompleteListener { _, id, status ->
          if (status == 0) {
            sp.play(id, 1.0f, 1.0f, 1, 0, 1.0f)
          }
        }
        val newId = sp.load(filePath, 1)
        if (newId != -1) loadedSounds[filePath] = newId
      }
    }
  }

  /**
   * Visualizer FFT bytes put the DC real part at index 0, the Nyquist real part at index 1, and
   * then real and imaginary pairs. For 1024 bytes this gives 513 magnitudes, and values below 15
   * are zeroed as noise.
   */
  private fun processFFT(fft: ByteArray) {
    if (!isPingoPlaying.get()) return
    val magnitudes = FloatArray(fft.size / 2 + 1)
    magnitudes[0] = kotlin.math.abs(fft[0].toFloat())
    magnitudes[fft.size / 2] = kotlin.math.abs(fft[1].toFloat())
    for (i in 1 until fft.size / 2) {
      val real = fft[i * 2].toFloat()
      val imag = fft[i * 2 + 1].toFloat()
      val magnitude = kotlin.math.hypot(real, imag)
      magnitudes[i] = if (magnitude >= 15f) magnitude else 0f
    }
    sendEvent("onFrequencyData", mapOf("bands" to calculateFrequencyBands(magnitudes)))
  }

  private fun calculateFrequencyBands(magnitudes: FloatArray): List<Float> {
    val bands = mutableListOf(0f, 0f, 0f, 0f)
    val ranges = listOf(
            Pair(85f, 140f),
            Pair(100f, 225f),
            Pair(175f, 350f),
            Pair(310f, 450f)
    )
    // With 513 magnitudes the bin width is 24000 / 1026 ≈ 23.4 Hz. The 85–140 band therefore sums
    // bins 4 and 5, and the 100–225 band sums bins 5 to 9, since the ranges overlap and one bin
    // can count in two bands.
    val binWidth = sampleRate.toFloat() / (magnitudes.size * 2)
    for (i in magnitudes.indices) {
      val freq = i * binWidth
      for (j in bands.indices) {
        val (start, end) = ranges[j]
        if (freq in start..end) {
          bands[j] = bands[j] + magnitudes[i]
        }
      }
    }
    return bands
  }

  /**
   * Runs on the caller's thread. The queued track is flushed and restarted, so later chunks still
   * play, but only while it is marked playing. Standalone audio is always cut, and all SoundPool
   * streams are paused.
   */
  private fun interrupt() {
    if (isPingoPlaying.get()) {
      pingoTrack?.pause()
      pingoTrack?.flush()
      pingoQueue.clear()
      pingoTrack?.play()
      isPingoPlaying.set(false)
      sendEvent("onPlaybackStatusChange", mapOf("playing" to false))
    }
    standaloneTrack?.pause()
    standaloneTrack?.flush()
    currentStandalonePlaybackId?.let {
      sendEvent("onAudioPlaybackFinished", mapOf("id" to it))
      currentStandalonePlaybackId = null
    }
    soundPool?.autoPause()
  }

  /**
   * Removes 44 bytes when the data starts with the RIFF and WAVE markers and is longer than 44
   * bytes; otherwise it is treated as raw PCM. For example, a 1000-byte WAV becomes 956 bytes of
   * samples.
   */
  private fun decodeBase64PCM(base64: String): ByteArray {
    val raw = Base64.decode(base64, Base64.DEFAULT)
    return if (raw.size >= 12 &&
        raw.copyOfRange(0, 4).contentEquals("RIFF".toByteArray()) &&
        raw.copyOfRange(8, 12).contentEquals("WAVE".toByteArray()) &&
        raw.size > 44) {
      raw.copyOfRange(44, raw.size)  // Trim off WAV header
    } else {
      raw
    }
  }
}
