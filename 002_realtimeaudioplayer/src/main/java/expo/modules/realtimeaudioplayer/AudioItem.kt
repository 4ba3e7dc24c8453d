/*
 * Pairs audio bytes with an id and a duration in milliseconds.
 */
package expo.modules.realtimeaudioplayer

data class AudioItem(
    val id: String,
    val audioData: ByteArray,
    val durationMs: Double
)
