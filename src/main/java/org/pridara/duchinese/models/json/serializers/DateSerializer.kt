/*
 * Converts java.util.Date to and from one long of epoch milliseconds for kotlinx.serialization, so
 * a date is written as a bare number.
 */
package org.pridara.duchinese.models.json.serializers

import java.util.Date
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object DateSerializer : KSerializer<Date> {
    /**
     * The LONG kind tells formats to expect a plain number, and the name "Date" should be unique
     * among primitive descriptors.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Date {
        val time = decoder.decodeLong()
        // For example, 1500 decodes to 1.5 seconds after the epoch, and serialize writes that Date
        // back as 1500.
        return Date(time)
    }

    override fun serialize(encoder: Encoder, value: Date) {
        encoder.encodeLong(value.time)
    }
}
