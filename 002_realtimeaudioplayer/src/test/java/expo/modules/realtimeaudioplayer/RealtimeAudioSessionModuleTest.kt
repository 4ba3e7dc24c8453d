/*
 * Checks that RealtimeAudioSessionModule's activation and deactivation drive Android's
 * AudioManager, read back through Robolectric's shadow. Activation is expected to request audio
 * focus and, only when focus is granted, switch to the communication mode and route to the
 * speaker. Deactivation is expected to restore the normal mode and give up that same focus. Events
 * are ignored.
 */
package expo.modules.realtimeaudioplayer

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder

@RunWith(RobolectricTestRunner::class)
class RealtimeAudioSessionModuleTest {
    private val context = RuntimeEnvironment.getApplication()
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val session = RealtimeAudioSessionModule().apply {
        appContext = AppContext(context) { _, _ -> }
    }.definition()

    @Test
    fun activationWithFocusSetsTheCommunicationModeAndRoutesToTheSpeaker() {
        val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
        val speaker = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()
        shadowOf(audioManager).addAvailableCommunicationDevice(earpiece, false)
        // The earpiece is added first, so getting the speaker shows the module chose it rather
        // than taking the first device listed.
        shadowOf(audioManager).addAvailableCommunicationDevice(speaker, false)

        session.call("activateAudioSession")
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.mode)
        assertSame(speaker, audioManager.communicationDevice)

        session.call("deactivateAudioSession")
        assertEquals(AudioManager.MODE_NORMAL, audioManager.mode)
        // The request abandoned is the very object that was requested, so the focus granted is the
        // one released.
        assertSame(shadowOf(audioManager).lastAudioFocusRequest.audioFocusRequest,
            shadowOf(audioManager).lastAbandonedAudioFocusRequest)
    }

    @Test
    fun activationWithFocusDeniedLeavesTheMode() {
        // A mode that is neither normal nor communication, so any change made by activation would
        // show.
        audioManager.mode = AudioManager.MODE_RINGTONE
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)

        session.call("activateAudioSession")

        assertEquals(AudioManager.MODE_RINGTONE, audioManager.mode)
    }
}
