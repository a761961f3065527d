package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import pinyin.PinyinConverter;

/**
 * Writes a hanzi string as its PinyinConverter pinyin, so the JSON holds pinyin instead of the
 * characters.
 */
public class SentencePinyinJsonSerializer extends JsonSerializer<String> {
    @Override
    public void serialize(String hanzi, JsonGenerator generator, SerializerProvider provider) throws IOException {
        generator.writeObject(PinyinConverter.Companion.toPinyin(hanzi));
    }
}
