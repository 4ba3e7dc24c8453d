package expo.modules.audioplayer

/**
 * Equality and hashing compare audioData by array identity, not content.
 */
data class AudioItem(val id: String, val audioData: ByteArray)
