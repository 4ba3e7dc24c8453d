/*
 * Captures microphone audio as 24 kHz mono 16-bit PCM and streams it to JavaScript as onAudioData
 * events, each carrying base64 bytes and an RMS volume. initializeRecorder must run before
 * startRecording. startRecording launches a background thread that keeps reading until isRecording
 * is cleared or the recorder leaves the recording state. pauseRecording and cleanupRecording clear
 * that flag and join the thread before stopping the recorder, so no read is in progress when
 * stop() runs.
 */
package expo.modules.realtimeaudioplayer

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlin.math.sqrt

class RealtimeAudioRecordingModule : Module() {
    private val TAG = "RealtimeAudioRecording"
    private val sampleRate: Int = 24000
    private val channelConfig: Int = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat: Int = AudioFormat.ENCODING_PCM_16BIT
    /**
     * This is twice the platform minimum, in bytes. Each read fills at most this many bytes, so
     * every event carries at most bufferSize bytes of audio.
     */
    private val bufferSize: Int = AudioRecord.getMinBufferSize(
        sampleRate,
        channelConfig,
        audioFormat
    ) * 2

    private var audioRecord: AudioRecord? = null
    /**
     * The capture thread reads this flag while the module thread writes it, so the volatile write
     * lets the loop see the change and exit.
     */
    @Volatile
    private var isRecording: Boolean = false
    private var captureThread: Thread? = null

    override fun definition() = ModuleDefinition {
        Name("RealtimeAudioRecording")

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

    private fun initializeRecorder() {
        // Releases a recorder made by an earlier call.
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
        val rec = audioRecord ?: throw Exception("AudioRecord is null")
        // A second start on a running recorder is refused here; otherwise it would launch a second
        // capture thread and overwrite the captureThread reference.
        if (rec.state != AudioRecord.STATE_INITIALIZED || rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
            Log.e(TAG, "AudioRecord is not initialized or already recording")
            throw Exception("AudioRecord is not initialized")
        }
        try {
            rec.startRecording()
        } catch (e: Exception) {
            throw Exception("AudioRecord failed to start with error: ${e.message}", e)
        }
        isRecording = true
        // The loop uses the local rec rather than the field, so cleanupRecording setting
        // audioRecord to null does not affect a running read.
        captureThread = Thread {
            val buffer = ByteArray(bufferSize)
            try {
                while (isRecording && rec.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    val read = rec.read(buffer, 0, buffer.size)
                    // Zero or negative error codes from read send nothing, and the loop tries
                    // again.
                    if (read > 0) {
                        val volume = calculateRMS(buffer, read)
                        // The buffer is reused on every pass, so only the first read bytes are
                        // copied out and sent.
                        val chunk = buffer.copyOf(read)
                        sendEvent(
                            "onAudioData",
                            mapOf(
                                "data" to Base64.encodeToString(chunk, Base64.NO_WRAP),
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

    private fun pauseRecording() {
        isRecording = false
        // The read above blocks, so this join can wait for up to one buffer of audio to arrive
        // before stop() runs.
        captureThread?.join()
        captureThread = null
        audioRecord?.stop()
        Log.d(TAG, "Recording paused successfully")
    }

    private fun cleanupRecording() {
        isRecording = false
        captureThread?.join()
        captureThread = null
        audioRecord?.let {
            // stop() throws on a recorder that failed to initialize, which still needs release().
            if (it.state == AudioRecord.STATE_INITIALIZED) it.stop()
            it.release()
        }
        audioRecord = null
        Log.d(TAG, "Recording resources cleaned up")
    }

    // Root mean square of the 16-bit little-endian PCM samples, normalized to [-1, 1]
    private fun calculateRMS(buffer: ByteArray, read: Int): Float {
        var sum = 0.0f
        var i = 0
        while (i < read) {
            // The low byte is masked to stay unsigned, while the high byte keeps its sign. For
            // example, bytes 0x00, 0x80 give -32768.
            val sample = ((buffer[i + 1].toInt() shl 8) or (buffer[i].toInt() and 0xFF)).toShort()
            // Negative samples are divided by 32768 and positive ones by 32767, so both extremes
            // map to magnitude 1.0.
            val normalizedSample = sample / (if (sample < 0) 32768.0f else Short.MAX_VALUE.toFloat())
            sum += normalizedSample * normalizedSample
            i += 2
        }
        // For example, read = 4 with samples 16384 and -16384 gives about 0.25 + 0.25 = 0.5;
        // dividing by count 2 gives 0.25, and the square root is 0.5.
        val count = read / 2
        return sqrt(sum / count)
    }
}
