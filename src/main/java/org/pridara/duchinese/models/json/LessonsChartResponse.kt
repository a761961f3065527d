package org.pridara.duchinese.models.json

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The statistics/lessons_chart_data answer: one point per time step, each with its lessons per
 * level.
 */
class LessonsChartResponse(@JsonProperty("chart_data") val chartData: List<LessonChartPoint>)
