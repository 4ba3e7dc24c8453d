package expo.modules.audioplayer

/**
 * Equality and hashing compare base64 by array identity, not content.
 */
data class AudioItem(val id: String, val base64: ByteArray)
