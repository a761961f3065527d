/*
 * Rebuilds a MarqueeDocument from a JSON tree, reading the same keys that
 * MarqueeDocumentSerializer writes.
 */
package org.pridara.duchinese.models

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode
import db.MarqueeDocument
import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import org.pridara.duchinese.models.marquee.MarqueeWord2

class MarqueeDocumentDeserializer : JsonDeserializer<MarqueeDocument>() {

    override fun deserialize(
        p: JsonParser,
        ctxt: DeserializationContext
    ): MarqueeDocument {
        val node: JsonNode = p.codec.readTree(p)

        var marqueeWords: ArrayList<BaseMarqueeWord> = ArrayList()
        var sentenceIndices: ArrayList<Int> = ArrayList()
        var sentenceTranslations: ArrayList<String> = ArrayList()
        // A missing array key leaves its list empty, and each element of marqueeWords is wrapped
        // as a MarqueeWord2 built from its JSON node.
        node["marqueeWords"]?.forEach {
            marqueeWords.add(MarqueeWord2(it))
        }
        node["sentenceIndices"]?.forEach {
            sentenceIndices.add(it.asInt())
        }
        node["sentenceTranslations"]?.forEach {
            sentenceTranslations.add(it.asText())
        }
        // Unlike the arrays, these three keys are read without a null check, so the JSON must
        // contain them.
        var identifier = node["identifier"].asText()
        var title = node["title"].asText()
        var level = node["level"].asText()

        // The three lists go to the constructor, and the scalar fields are assigned afterwards
        // inside apply.
        return MarqueeDocument(marqueeWords, sentenceIndices, sentenceTranslations).apply {
            this.identifier = identifier
            this.title = title
            this.level = level
        }
    }
}
