/*
 * Reads the field's JSON value, array or otherwise, and keeps it as compact JSON text in a string,
 * which SentenceIdxJsonSerializer turns back into an array on output.
 */
package org.pridara.duchinese.models.json

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer
import com.fasterxml.jackson.databind.JsonNode

class SentenceIdxJsonTransformer : JsonDeserializer<String>() {
    override fun deserialize(jsonParser: JsonParser, deserializationContext: DeserializationContext): String {
        val node = jsonParser.codec.readTree<JsonNode>(jsonParser)
        return node.toString()
    }
}
