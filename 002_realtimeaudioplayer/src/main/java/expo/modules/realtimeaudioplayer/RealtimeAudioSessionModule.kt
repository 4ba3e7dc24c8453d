/*
 * Sets up Android audio for a voice call. Activation requests focus, switches to communication
 * mode and routes output to the built-in speaker. Deactivation abandons that focus, restores
 * normal mode and clears the stored manager and request. The two fields carry the manager and
 * request from one call to the next, so deactivation releases the same request that activation
 * made. Any exception during activation runs deactivation to undo partial changes.
 */
package expo.modules.realtimeaudioplayer

import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class RealtimeAudioSessionModule : Module() {
    private val TAG = "RealtimeAudioSession"

    private var audioManager: AudioManager? = null
    private var audioFocusRequest: AudioFocusRequest? = null

    override fun definition() = ModuleDefinition {
        Name("RealtimeAudioSession")

        Function("activateAudioSession") {
            activateAudioSession()
        }

        Function("enableAudioSessionRecording") {
            Log.d(TAG, "enableAudioSesssionRecording() — no-op on Android")
        }

        Function("deactivateAudioSession") {
            deactivateAudioSession()
        }
    }

    private fun activateAudioSession() {
        try {
            // This throws when no React context is attached, and the catch below only logs the
            // error.
            val context = appContext.reactContext!!
            audioManager = context.getSystemService(AudioManager::class.java)

            val playbackAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()

            // Delayed gain is refused below, so the request is either granted or failed at once.
            audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(playbackAttributes)
                .setWillPauseWhenDucked(true)
                // build() refuses pause-when-ducked without a listener to hear the focus changes.
                .setOnAudioFocusChangeListener { Log.d(TAG, "Audio focus changed: $it") }
                .setAcceptsDelayedFocusGain(false)
                .build()

            val focusResult = audioManager?.requestAudioFocus(audioFocusRequest!!)
            // When focus is refused, the request still stays in the field, so a later
            // deactivateAudioSession abandons it.
            if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                // Communication mode selects the voice-call audio path used with
                // USAGE_VOICE_COMMUNICATION.
                audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Routes to the built-in speaker, as the branch below does. Without one this
                    // throws into the catch below, which gives focus and the mode back.
                    val commDevice = audioManager?.availableCommunicationDevices
                        ?.firstOrNull { it.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
                    audioManager?.apply {
                        setCommunicationDevice(commDevice ?: throw IllegalStateException("No communication device found"))
                    }
                } else {
                    // setCommunicationDevice exists only from Android S, so older versions use the
                    // speakerphone flag instead.
                    @Suppress("DEPRECATION")
                    audioManager?.isSpeakerphoneOn = true
                }
                Log.d(TAG, "Audio session activated successfully.")
            } else {
                Log.e(TAG, "Failed to activate audio session.")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error activating audio session: $e")
            deactivateAudioSession()
        }
    }

    private fun deactivateAudioSession() {
        try {
            audioFocusRequest?.let {
                audioManager?.abandonAudioFocusRequest(it)
            }
            // Normal mode is restored even when focus was never granted.
            audioManager?.mode = AudioManager.MODE_NORMAL
            audioFocusRequest = null
            audioManager = null
            Log.d(TAG, "Audio session deactivated successfully.")
        } catch (e: Exception) {
            // Errors are only logged, so if abandoning focus throws, the fields keep their values.
            Log.e(TAG, "Error deactivating audio session: $e")
        }
    }
}
