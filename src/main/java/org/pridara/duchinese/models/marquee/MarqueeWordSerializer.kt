/*
 * Jackson serializer for BaseMarqueeWord that checks the runtime subtype and hands the value to a
 * new Serializer2 from MarqueeWord or MarqueeWord2, matching the two classes the deserializer can
 * build.
 */
package org.pridara.duchinese.models.marquee

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import java.io.IOException

class MarqueeWordSerializer : JsonSerializer<BaseMarqueeWord>() {

    @Throws(IOException::class)
    override fun serialize(value: BaseMarqueeWord,
                           gen: JsonGenerator,
                           serializers: SerializerProvider) {
        // Any other subtype throws IllegalArgumentException before anything is written to gen.
        when (value) {
            is MarqueeWord ->
                MarqueeWord.Serializer2().serialize(value, gen, serializers)
            is MarqueeWord2 ->
                MarqueeWord2.Serializer2().serialize(value, gen, serializers)
            else ->
                throw IllegalArgumentException("Unknown subtype of MarqueeWord")
        }
    }
}
