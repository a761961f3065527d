package app.serialization

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import org.pridara.duchinese.services.media.PlaybackSpeed

/**
 * Serializer for PlaybackSpeed enum that falls back to NORMAL for unknown values
 */
object PlaybackSpeedSerializer : KSerializer<PlaybackSpeed> {
    
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("PlaybackSpeed", PrimitiveKind.STRING)
    
    override fun deserialize(decoder: Decoder): PlaybackSpeed {
        // Decode the enum from its name
        return try {
            val speedName = decoder.decodeString()
            // Try to match by name
            PlaybackSpeed.valueOf(speedName)
        } catch (e: IllegalArgumentException) {
            // Fall back to NORMAL for unknown speeds
            PlaybackSpeed.NORMAL
        }
    }
    
    override fun serialize(encoder: Encoder, value: PlaybackSpeed) {
        // Encode by enum name
        encoder.encodeString(value.name)
    }
}
