/*
 * Streams 24 kHz mono 16-bit PCM from the microphone to JavaScript as onAudioData events, each
 * carrying a Base64 chunk and its RMS volume. Starting builds a recorder on demand and launches
 * one capture thread that reads, measures and emits chunks in a loop. The volatile isRecording
 * flag is how the thread is told to stop: pausing and cleanup both clear it and join the thread
 * before touching the shared AudioRecord. Pausing keeps the recorder for a later start, while
 * cleanup releases it and clears the field.
 */
package expo.modules.audioplayer

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class AudioRecordingModule : Module() {
  private var audioRecord: AudioRecord? = null
  private var captureThread: Thread? = null
  @Volatile
  private var isRecording = false

  private val TAG = "AudioRecording"

  private val sampleRate = 24000
  private val channelConfig = AudioFormat.CHANNEL_IN_MONO
  private val audioFormat = AudioFormat.ENCODING_PCM_16BIT
  /**
   * Twice the platform minimum for this rate and format; this is the most bytes one read can
   * return.
   */
  private val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat) * 2

  override fun definition() = ModuleDefinition {
    Name("AudioRecording")

    Function("initializeRecorder") {
      initializeRecorder()
    }

    Function("startRecording") {
      startRecording()
    }

    Function("pauseRecording") {
      pauseRecording()
    }

    Function("cleanupRecording") {
      cleanupRecording()
    }

    Events("onAudioData")
  }

  /**
   * Because cleanup clears isRecording and joins the capture thread first, calling this while
   * recording also ends the running loop before the new recorder replaces the old one.
   */
  private fun initializeRecorder() {
    // Clean up existing recorder if any
    cleanupRecording()

    try {
      audioRecord = AudioRecord(
        MediaRecorder.AudioSource.MIC,
        sampleRate,
        channelConfig,
        audioFormat,
        bufferSize
      )

      Log.d(TAG, "Recorder initialized successfully")
    } catch (e: Exception) {
      Log.e(TAG, "Failed to initialize recorder", e)
      throw Exception("Failed to initialize recorder with error: ${e.message}", e)
    }
  }

  private fun startRecording() {
    // Builds a recorder on demand, so starting right after cleanup works without a separate
    // initialize call.
    if (audioRecord == null) {
      initializeRecorder()
    }
    (audioRecord ?: throw Exception("AudioRecord is null")).let { audioRecord ->
      if (audioRecord.state != AudioRecord.STATE_INITIALIZED || audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
        Log.e(TAG, "AudioRecord is not initialized or already recording")
        throw Exception("AudioRecord is not initialized")
      }

      try{
        audioRecord.startRecording()
      } catch (e: Exception) {
        throw Exception("AudioRecord failed to start with error: ${e.message}", e)
      }

      // Set before the thread starts so its loop condition holds on the first check.
      isRecording = true

      captureThread = Thread {
        val audioBuffer = ByteArray(bufferSize)
        try {
          while (isRecording && audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            val bytesRead = audioRecord.read(audioBuffer, 0, audioBuffer.size)
            if (bytesRead > 0) {
              val volume = calculateRMS(audioBuffer, bytesRead)
              // The buffer is reused by every read, so only the bytesRead bytes from this read are
              // copied and encoded.
              val base64Audio = Base64.encodeToString(
                audioBuffer.copyOf(bytesRead),
                Base64.NO_WRAP
              )

              sendEvent(
                "onAudioData", mapOf(
                  "data" to base64Audio,
                  "volume" to volume
                )
              )
            }
          }
        } catch (e: Exception) {
          Log.e(TAG, "Error during audio recording ${e.message}", e)
        }
      }

      captureThread?.start()
      Log.d(TAG, "Recording started successfully")
    }
  }

  private fun pauseRecording() {
    isRecording = false
    // Joining waits for the loop to exit after its current read, so stop() below runs only once
    // the thread has finished reading.
    captureThread?.join()
    captureThread = null

    audioRecord?.stop()
    Log.d(TAG, "Recording paused successfully")
  }

  private fun cleanupRecording() {
    isRecording = false
    captureThread?.join()
    captureThread = null

    // stop() throws on a recorder that failed to initialize, which still needs release().
    audioRecord?.takeIf { it.state == AudioRecord.STATE_INITIALIZED }?.stop()
    audioRecord?.release()

    audioRecord = null

    Log.d(TAG, "Recording resources cleaned up")
  }

  /**
   * Reads little-endian 16-bit samples, so bytes 0x00 then 0x80 give -32768, which normalizes to
   * -1.0.
   */
  private fun calculateRMS(buffer: ByteArray, bytesRead: Int): Float {
    var sum = 0.0f
    // Process as 16-bit samples
    for (i in 0 until bytesRead step 2) {
      // Convert two bytes into one 16-bit sample
      val sample = ((buffer[i + 1].toInt() shl 8) or (buffer[i].toInt() and 0xff)).toShort()
      // Normalize to [-1.0, 1.0]
      val normalizedSample = sample / if (sample < 0) 32768.0f else 32767.0f
      sum += normalizedSample * normalizedSample
    }
    val numSamples = bytesRead / 2
    // The result lies between 0 and 1; a chunk of full-scale samples gives about 1.0.
    return kotlin.math.sqrt(sum / numSamples)
  }

}
