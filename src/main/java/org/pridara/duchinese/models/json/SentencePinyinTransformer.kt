package org.pridara.duchinese.models.json

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

/**
 * Reads sentence_pinyin_h back into the annotation text that SentencePinyinJsonSerializer wrote.
 */
class SentencePinyinTransformer : JsonDeserializer<String>() {
    override fun deserialize(jsonParser: JsonParser, deserializationContext: DeserializationContext): String {
        val node = jsonParser.codec.readTree<JsonNode>(jsonParser)
        return node.toString()
    }
}
