/*
 * Jackson-mapped model of a finished-reading chart response, holding chart points with new and
 * learned counts, the new and learned word lists, and their totals. Each word chooses which hanzi
 * to show from an app preference at the moment it is asked, not when it is parsed.
 */
package org.pridara.duchinese.models.json

import com.fasterxml.jackson.annotation.JsonProperty
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.Serializable
import org.pridara.duchinese.models.AppPreferences

class FinishedReadingChartResponse(@JsonProperty("chart_data") val chartData: List<ChartData>,
                                   @JsonProperty("new_words") val newWords: List<ReadWord>,
                                   @JsonProperty("learned_words") val learnedWords: List<ReadWord>,
                                   @JsonProperty("new_count") val newCount: Int,
                                   @JsonProperty("learned_count") val learnedCount: Int) {

    /**
     * One chart point: the JSON key "x" maps to x, while "new" and "learned" map to newCount and
     * learnedCount.
     */
    class ChartData(@JsonProperty("x") val x: Int,
                    @JsonProperty("new") val newCount: Int,
                    @JsonProperty("learned") val learnedCount: Int)

    /**
     * Jackson writes this class through ReadWordSerializer, while the JsonProperty names still
     * drive reading it from JSON.
     */
    @JsonSerialize(using = ReadWordSerializer::class)
    class ReadWord(@JsonProperty("sc_hanzi") val scHanzi: String,
                   @JsonProperty("tc_hanzi") val tcHanzi: String,
                   @JsonProperty("pinyin") val transliteration: String,
                   @JsonProperty("meaning") val meaning: String): Serializable {

        fun getPrimaryText(): String {
            // The preference is read on every call, so the result follows the current setting:
            // enabled gives tcHanzi, otherwise scHanzi.
            return if (AppPreferences.requireInstance().isCharacterSetEnabled()) {
                tcHanzi
            } else {
                scHanzi
            }
        }
    }
}
