/*
 * Keeps per-week reading-goal rows, keyed by week_start_date, in step with the server through the
 * content provider. queryWeeksBefore reads non-deleted weeks up to a date into
 * WeeklyReadingAchievement objects. applyServerGoals turns a server array into delete, update or
 * insert operations added to the caller's batch, which the caller then applies. Unlike reading
 * sessions, a server deletion removes the row rather than flagging it.
 */
package app.cache

import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import app.content2.JsonMapper
import com.fasterxml.jackson.databind.JsonNode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.pridara.duchinese.models.WeeklyReadingAchievement

class WeeklyGoalSync {
    companion object {
        @Volatile private var instance: WeeklyGoalSync? = null

        @JvmStatic
        fun getInstance(): WeeklyGoalSync {
            return instance ?: synchronized(this) {
                instance ?: WeeklyGoalSync().also { instance = it }
            }
        }
    }

    private fun existsByWeekStart(context: Context, weekStartDate: String): Boolean {
        val cursor = context.contentResolver.query(
            WeeklyReadingAchievement.WeeklyReadingAchievementInfo.CONTENT_URI,
            arrayOf("_id"),
            "week_start_date = ?",
            arrayOf(weekStartDate),
            null
        )
        // A null cursor counts as absent, which turns a server update into an insert and skips a
        // server delete.
        return cursor?.use { it.count > 0 } ?: false
    }

    fun queryWeeksBefore(context: Context, before: Date): List<WeeklyReadingAchievement> {
        // A fresh formatter per call avoids sharing SimpleDateFormat across threads; it uses the
        // default time zone, and Locale.US keeps the output as ASCII yyyy-MM-dd digits.
        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        val beforeStr = sdf.format(before)

        // The week starting on the before day itself is included; weeks are returned oldest first.
        val cursor = context.contentResolver.query(
            WeeklyReadingAchievement.WeeklyReadingAchievementInfo.CONTENT_URI,
            arrayOf(
                "is_deleted",
                "changed_at",
                "week_start_date",
                "weekly_goal"
            ),
            "week_start_date <= ? AND is_deleted = 0",
            arrayOf(beforeStr),
            "week_start_date ASC"
        ) ?: return emptyList()

        val weeks = mutableListOf<WeeklyReadingAchievement>()
        cursor.use { c ->
            val isDeletedColumn = c.getColumnIndexOrThrow("is_deleted")
            val changedAtColumn = c.getColumnIndexOrThrow("changed_at")
            val weekStartColumn = c.getColumnIndexOrThrow("week_start_date")
            val weeklyGoalColumn = c.getColumnIndexOrThrow("weekly_goal")

            while (c.moveToNext()) {
                weeks.add(
                    WeeklyReadingAchievement(
                        isDeleted = c.getInt(isDeletedColumn) != 0,
                        changedAt = Date(c.getLong(changedAtColumn)),
                        weekStartDate = c.getString(weekStartColumn),
                        weeklyGoal = c.getInt(weeklyGoalColumn)
                    )
                )
            }
        }
        return weeks
    }

    /**
     * Returns false only for a non-array payload; skipped elements still give true.
     */
    fun applyServerGoals(context: Context, serverData: JsonNode, batch: ArrayList<ContentProviderOperation>): Boolean {
        if (!serverData.isArray) {
            return false
        }

        for (node in serverData) {
            val serverDeleted = node.path("is_deleted").asBoolean(false)
            val serverWeekStartDate = node.path("week_start_date").asText()
            // asInt yields 0 when weekly_goal is missing or not numeric.
            val serverWeeklyGoal = node.path("weekly_goal").asInt()
            val serverChangedAt = node.path("changed_at")

            try {
                // changed_at is converted even for deleted entries, so one whose date fails
                // conversion is skipped and its local row is not deleted.
                val changedAt: Date = JsonMapper.getInstance().convertValue(serverChangedAt.asText(), Date::class.java)

                // A server deletion becomes a hard delete of every row with that week start,
                // queued only if one exists now; continue then skips the upsert.
                if (serverDeleted) {
                    if (existsByWeekStart(context, serverWeekStartDate)) {
                        batch.add(
                            ContentProviderOperation
                                .newDelete(WeeklyReadingAchievement.WeeklyReadingAchievementInfo.CONTENT_URI)
                                .withSelection(
                                    "week_start_date = ?",
                                    arrayOf(serverWeekStartDate)
                                )
                                .build()
                        )
                    }
                    continue
                }

                val values = ContentValues().apply {
                    // Only live weeks reach here, so is_deleted is written as 0.
                    put("is_deleted", 0)
                    put("changed_at", changedAt.time)
                    put("week_start_date", serverWeekStartDate)
                    put("weekly_goal", serverWeeklyGoal)
                }

                // Existence is checked against the provider at build time, so a week start
                // repeated in one payload and not yet stored is queued as an insert twice.
                if (existsByWeekStart(context, serverWeekStartDate)) {
                    batch.add(
                        ContentProviderOperation
                            .newUpdate(WeeklyReadingAchievement.WeeklyReadingAchievementInfo.CONTENT_URI)
                            .withSelection(
                                "week_start_date = ?",
                                arrayOf(serverWeekStartDate)
                            )
                            .withValues(values)
                            .build()
                    )
                } else {
                    batch.add(
                        ContentProviderOperation
                            .newInsert(WeeklyReadingAchievement.WeeklyReadingAchievementInfo.CONTENT_URI)
                            .withValues(values)
                            .build()
                    )
                }
            } catch (e: Exception) {
                // Skip items that cannot be converted.
                continue
            }
        }

        return true
    }
}
