/*
 * Jackson deserializer for BaseMarqueeWord that reads the whole JSON value as a tree, then builds
 * MarqueeWord2 on stable releases and MarqueeWord otherwise.
 */
package org.pridara.duchinese.models.marquee

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import java.io.IOException
import app.resources.ReleaseFlags

class MarqueeWordDeserializer : JsonDeserializer<BaseMarqueeWord>() {

    @Throws(IOException::class)
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): BaseMarqueeWord {
        // Reading the full tree lets the chosen constructor see every field.
        val node = p.codec.readTree<JsonNode>(p)
        return if (ReleaseFlags.isStable()) {
            MarqueeWord2(node)
        } else {
            MarqueeWord(node)
        }
    }
}
