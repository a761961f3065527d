/*
 * Writes a nullable string field holding integer-array JSON text as a real JSON array rather than
 * a quoted string.
 */
package org.pridara.duchinese.models.json

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializerProvider

class SentenceIdxJsonSerializer : JsonSerializer<String?>() {
    override fun serialize(value: String?, gen: JsonGenerator, serializers: SerializerProvider) {
        // Stays null for a null field, so writeObject emits JSON null.
        var values: Array<Int>? = null
        if (value != null) values = ObjectMapper()
            .readValue<Array<Int>>(value, Array<Int>::class.java)
        gen.writeObject(values)
    }
}
