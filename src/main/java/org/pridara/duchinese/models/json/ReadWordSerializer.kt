/*
 * A Jackson serializer that writes a ReadWord as one flat JSON object with four string fields. The
 * hanzi fields get snake_case keys, and the transliteration value is written under the pinyin key.
 */
package org.pridara.duchinese.models.json

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider

internal class ReadWordSerializer : JsonSerializer<FinishedReadingChartResponse.ReadWord>() {
    override fun serialize(
        value: FinishedReadingChartResponse.ReadWord,
        gen: JsonGenerator,
        serializers: SerializerProvider
    ) {
        gen.writeStartObject()
        gen.writeStringField("sc_hanzi", value.scHanzi)
        gen.writeStringField("tc_hanzi", value.tcHanzi)
        gen.writeStringField("pinyin", value.transliteration) // Map to Pinyin
        gen.writeStringField("meaning", value.meaning)
        gen.writeEndObject()
    }
}
