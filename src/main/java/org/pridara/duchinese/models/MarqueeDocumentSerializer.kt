/*
 * Writes a MarqueeDocument as one JSON object with the keys identifier, title, level,
 * marqueeWords, sentenceIndices and sentenceTranslations, which MarqueeDocumentDeserializer reads
 * back.
 */
package org.pridara.duchinese.models

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import db.MarqueeDocument

class MarqueeDocumentSerializer : JsonSerializer<MarqueeDocument>() {
    @Override
    override fun serialize(
        value: MarqueeDocument,
        gen: JsonGenerator,
        serializers: SerializerProvider
    ) {
        gen.writeStartObject()
        gen.writeStringField("identifier",value.identifier)
        gen.writeStringField("title",value.title)
        gen.writeStringField("level",value.level)
        gen.writeArrayFieldStart("marqueeWords")
        // Each word goes through the generator's own object serialization, so its JSON shape comes
        // from the word's class rather than from this method.
        value.marqueeWords.forEach {
            gen.writeObject(it)
        }
        gen.writeEndArray()
        // Indices are written in list order, keeping them paired by position with
        // sentenceTranslations.
        gen.writeArrayFieldStart("sentenceIndices")
        value.sentenceIndices.forEach {
            gen.writeNumber(it)
        }
        gen.writeEndArray()
        gen.writeArrayFieldStart("sentenceTranslations")
        value.sentenceTranslations.forEach {
            gen.writeString(it)
        }
        gen.writeEndArray()
        gen.writeEndObject()
    }
}
