package org.pridara.duchinese.models.json

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

/**
 * Reads sentence_pinyin_h (the sentence's pinyin by character offset, a JSON object) and keeps it
 * as its JSON text, the form stored in the words table's sentence_pinyined_string.
 */
class SentencePinyinTransformer : JsonDeserializer<String>() {
    override fun deserialize(jsonParser: JsonParser, deserializationContext: DeserializationContext): String {
        val node = jsonParser.codec.readTree<JsonNode>(jsonParser)
        return node.toString()
    }
}
