/*
 * Immutable reading totals, word, character and lesson counts, read from JSON, with value equality
 * over the three counts.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Objects;

/**
 * Extra fields in the response are skipped instead of failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonReadStatistics
{
    private final int wordCount;
    private final int characterCount;
    private final int lessonCount;

    public JsonReadStatistics(
        @JsonProperty("word_count") int wordCount,
        @JsonProperty("character_count") int characterCount,
        @JsonProperty("lesson_count") int lessonCount
    ) {
        this.wordCount = wordCount;
        this.characterCount = characterCount;
        this.lessonCount = lessonCount;
    }

    /**
     * Returns a new all-zero instance, equal to any other all-zero one.
     */
    public static JsonReadStatistics zero() {
        return new JsonReadStatistics(0, 0, 0);
    }

    public @JsonProperty("word_count") int getWordCount() {
        return wordCount;
    }

    public @JsonProperty("character_count") int getCharacterCount() {
        return characterCount;
    }

    public @JsonProperty("lesson_count") int getLessonCount() {
        return lessonCount;
    }

    /**
     * Plain int sum of the three counts: 120 words, 45 characters and 3 lessons give 168. The
     * result wraps around if the sum passes Integer.MAX_VALUE.
     */
    public int getTotalCount() {
        return wordCount + characterCount + lessonCount;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // Comparing with getClass means a subclass instance is never equal to a JsonReadStatistics
        // with the same counts.
        if (obj == null || getClass() != obj.getClass()) return false;
        JsonReadStatistics that = (JsonReadStatistics) obj;
        return wordCount == that.wordCount && characterCount == that.characterCount && lessonCount == that.lessonCount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(wordCount, characterCount, lessonCount);
    }
}
