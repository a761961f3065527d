package org.pridara.duchinese.models.json

import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

/**
 * The statistics/{words,characters}_chart_data answer: the running totals of new and learned
 * units per time step, and how many each grew over the whole range.
 */
class ReadingLineChartResponse(@JsonProperty("chart_data") val chartData: List<ChartData>,
                               @JsonProperty("new_count") val newCount: Int,
                               @JsonProperty("learned_count") val learnedCount: Int) {

    class ChartData(@JsonProperty("date") val date: Date,
                    @JsonProperty("new") val newCount: Int,
                    @JsonProperty("learned") val learnedCount: Int)
}
