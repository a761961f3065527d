package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import app.content2.JsonMapper;

/**
 * Writes the stored pinyin annotation (JSON text mapping character offsets to pinyin, as
 * buildAnnotationJson makes it) as a real JSON object; SentencePinyinTransformer turns it back
 * into the same text.
 */
public class SentencePinyinJsonSerializer extends JsonSerializer<String> {
    @Override
    public void serialize(String annotation, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeTree(JsonMapper.mapper().readTree(annotation));
    }
}
