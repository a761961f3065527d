/*
 * Holds one week's reading-goal record, with JSON keys mapped to snake_case through Jackson, and
 * the content URI used to query these records.
 */
package org.pridara.duchinese.models

import android.net.Uri
import com.fasterxml.jackson.annotation.JsonProperty
import java.util.Date

data class WeeklyReadingAchievement(
    @JsonProperty("is_deleted") val isDeleted: Boolean,
    @JsonProperty("changed_at") val changedAt: Date,
    @JsonProperty("week_start_date") val weekStartDate: String,
    @JsonProperty("weekly_goal") val weeklyGoal: Int
) {
    object WeeklyReadingAchievementInfo {
        @JvmField
        val CONTENT_URI: Uri =
            Uri.parse("content://org.pridara.duchinese.provider/weekly_reading_achievements")
    }
}
