/*
 * Models a saved vocabulary word with its example sentence, source document and spaced-repetition
 * state, and reschedules it from a graded answer. updateForResponse adjusts easiness, score and
 * the success and failure counters, then sets studiedAt and dueAt. isDue, isNew and the due-string
 * getters read that state back. The nested Level enum maps stored level numbers and level strings
 * to colors, labels and short names, with a separate mapping for each value of
 * ReleaseFlags.isStable.
 */
package org.pridara.duchinese.models

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.BaseColumns
import app.content2.capitalized
import app.content2.eachCapitalized
import app.content2.resolveColorInt
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient
import org.json.JSONArray
import org.json.JSONException
import org.pridara.duchinese.R
import app.resources.ReleaseFlags
import java.util.Date
import java.util.UUID
import java.util.concurrent.TimeUnit

@Serializable
abstract class CoreWord(
    val dbId: Int,
    val text: String,
    val transliteration: String?,
    val meaning: String?,
    @Transient
    private val levelParam: Int? = 0,
    val sentenceTranslit: String?,
    val sentence: String?,
    val sentenceMeaning: String?,
    val savedAt: Long,
    var studiedAt: Long?,
    var dueAt: Long?,
    var successCount: Int,
    var failureCount: Int,
    var easiness: Float,
    var score: Int,
    val documentId: String?,
    val documentTitle: String?,
    val sentenceIdx: String?,
) {
    abstract val primaryText: String
    abstract val secondaryText: String
    abstract val primarySentence: String
    /**
     * A null levelParam, or any value outside 1..7, gives UNKNOWN through fromNumber.
     */
    val level = Level.fromNumber(levelParam ?: 0)

    val dueAtDate: Date?
        get() {
            return if (dueAt != null) {
                Date(dueAt!!)
            } else {
                null
            }
        }

    /**
     * toMinutes truncates the difference toward zero, so 100 minutes gives round(1.67) = "2
     * hours", and 2200 minutes gives round(1.53) = "2 days". The "-" and "Due now" results ignore
     * the prefix.
     */
    private fun getDueString(prefix: String): String {
        val date = dueAtDate ?: return "-"
        val difference = date.time - Date().time
        val dueInMinutes = TimeUnit.MILLISECONDS.toMinutes(difference)
        if (dueInMinutes <= 0) return "Due now"
        if (dueInMinutes <= 90) return "${prefix}1 hour"
        if (dueInMinutes <= 1380) return "$prefix${Math.round(dueInMinutes.toDouble() / 60)} hours"

        val dueInDays = Math.round(dueInMinutes.toDouble() / 1440)
        return "$prefix${if (dueInDays == 1L) "1 day" else "$dueInDays days"}"
    }

    val dueDays: String
        get() = getDueString("")

    val dueDaysTitle: String
        get() = getDueString("Due in ").let { if (it == "-") "Not studied" else it }

    /**
     * Expects a JSON array of integers, so "[3,7]" gives [3, 7]. A null value, malformed JSON or a
     * non-integer entry gives an empty list.
     */
    val sentenceIndexes: List<Int>
        get() {
            return sentenceIdx?.let {
                try {
                    val array = JSONArray(it)
                    return array.length().let { length ->
                        List(length) { i -> array.getInt(i) }
                    }
                } catch (error: JSONException) {
                    println("Error during JSON deserialization: ${error.localizedMessage}")
                    return emptyList()
                }
            } ?: emptyList()
        }

    /**
     * Easiness changes by +0.1 for quality 5, 0 for 4, -0.14 for 3 and -0.8 for 0, and is then
     * clamped to 1.3..2.5. It is updated before the score so the new value is the multiplier.
     * isDue is read while dueAt still holds the previous schedule, and a word that was never
     * scheduled counts as due.
     */
    fun updateForResponse(quality: Int) {
        val minScore = 100
        val defaultScore = 400
        val spacing = dayPointValueInMilliseconds // day
        val sixHours = sixHoursPointInMilliseconds

        easiness += 0.1f - (5 - quality) * (0.08f + (5 - quality) * 0.02f)
        easiness = easiness.toDouble().coerceAtLeast(1.3).coerceAtMost(2.5).toFloat()

        val incorrect = quality < 3
        score = if (incorrect) {
            minScore
        } else {
            if (isDue) {
                // A due word recovering from the minimum restarts at 400. Otherwise, for example,
                // score 400 with easiness 2.5 becomes 1000.
                if (score <= minScore) defaultScore else (easiness * score).toInt()
            } else {
                // A correct answer given before the word is due resets the score to just above the
                // minimum instead of growing it.
                minScore + 1
            }
        }

        if (incorrect) failureCount++ else successCount++
        val now = System.currentTimeMillis()

        // A first review always waits six hours whatever the score, and isNew is read before
        // studiedAt is set, so this branch runs once per word.
        if (isNew) {
            dueAt = now + sixHours // study again in six hours
            studiedAt = now
        } else {
            if (isDue) studiedAt = now
            // Score counts hundredths of a day after SLACK is subtracted: score 400 gives 395,
            // about 3.95 days, and the minimum of 100 gives 0.95 days.
            val hundredthsOfDay = (score - SLACK)
            dueAt = now + ((hundredthsOfDay.toLong() * spacing) / 100)
        }
    }

    /**
     * A null dueAt counts as due.
     */
    val isDue: Boolean
        get() = dueAt?.let { it <= System.currentTimeMillis() } ?: true
    val isNew: Boolean
        get() = studiedAt == null

    object WordColumns : BaseColumns {
        @JvmField
        val CONTENT_URI: Uri = Uri.parse("content://org.pridara.duchinese.provider/words")
    }

    /**
     * Because UNKNOWN is ordinal 0, LEVEL_n has ordinal n. fromNumber, rank and shortName rely on
     * this order, so inserting or reordering entries changes stored levels.
     */
    enum class Level {
        UNKNOWN, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6, LEVEL_7,
        NONE;

        val colorResId: Int
            get() = when (this) {
                LEVEL_1 -> R.color.levelc1Master
                LEVEL_2 -> R.color.levelc1Advanced
                LEVEL_3 -> R.color.levelc1Intermediate
                LEVEL_4 -> R.color.levelc1Elementary
                LEVEL_5 -> R.color.levelc1Beginner3
                LEVEL_6 -> R.color.levelc1Beginner2
                LEVEL_7 -> R.color.levelc1Beginner1
                else -> R.color.c1Strawberry
            }

        fun getColor(context: Context) = colorResId.resolveColorInt(context)

        /**
         * The stable mapping has no LEVEL_7, so it shows "Unknown". These strings are exactly the
         * ones parse accepts, which toKeys depends on.
         */
        val label: String
            get() = if (ReleaseFlags.isStable) {
                when (this) {
                    LEVEL_1 -> "newbie"
                    LEVEL_2 -> "elementary"
                    LEVEL_3 -> "intermediate"
                    LEVEL_4 -> "upper intermediate"
                    LEVEL_5 -> "advanced"
                    LEVEL_6 -> "master"
                    else -> "Unknown"
                }
            } else when (this) {
                LEVEL_1 -> "Master"
                LEVEL_2 -> "Advanced"
                LEVEL_3 -> "Intermediate"
                LEVEL_4 -> "Elementary"
                LEVEL_5 -> "Beginner III"
                LEVEL_6 -> "Beginner II"
                LEVEL_7 -> "Beginner I"
                else -> "Unknown"
            }

        val title: String
            get() = if (ReleaseFlags.isStable) label.eachCapitalized() else label.capitalized()

        val rank: Int
            get() = this.ordinal

        /**
         * Stable mode gives, for example, "HSK3" for LEVEL_3 and "HSK0" for UNKNOWN. The other
         * mode caps the number at 5, so LEVEL_6 and LEVEL_7 both read N5.
         */
        val shortName: String
            get() = if (ReleaseFlags.isStable) "HSK" + this.ordinal else "JLPT N${
                minOf(
                    5,
                    this.ordinal
                )
            }"

        fun getLabelColor(context: Context): Int = R.color.textColorTertiary.resolveColorInt(context)

        companion object LevelCompanion {
            @JvmStatic
            fun getAllLevels(): List<Level> {
                // Stable mode lists levels in ascending order. The other mode goes from LEVEL_7 to
                // LEVEL_1, beginner first.
                return if (ReleaseFlags.isStable)
                    listOf(LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4, LEVEL_5, LEVEL_6)
                else listOf(
                    LEVEL_7, LEVEL_6, LEVEL_5, LEVEL_4, LEVEL_3, LEVEL_2, LEVEL_1
                )
            }

            @JvmStatic
            fun parse(level: String?): Level {
                if (ReleaseFlags.isStable) {
                    return when (level) {
                        "newbie" -> LEVEL_1
                        "elementary" -> LEVEL_2
                        "intermediate" -> LEVEL_3
                        "upper intermediate" -> LEVEL_4
                        "advanced" -> LEVEL_5
                        "master" -> LEVEL_6
                        else -> UNKNOWN
                    }
                }
                return when (level) {
                    "Beginner I" -> LEVEL_7
                    "Beginner II" -> LEVEL_6
                    "Beginner III" -> LEVEL_5
                    "Elementary" -> LEVEL_4
                    "Intermediate" -> LEVEL_3
                    "Advanced" -> LEVEL_2
                    "Master" -> LEVEL_1
                    else -> UNKNOWN
                }
            }

            @JvmStatic
            fun parseAll(levels: List<String>): List<Level> {
                return levels.map { parse(it) }.toList()
            }

            @JvmStatic
            fun fromNumber(level: Int) = when (level) {
                // Indexing entries works because ordinals match the numbers. Zero, negatives and
                // 8, which is NONE's ordinal, all give UNKNOWN.
                1, 2, 3, 4, 5, 6, 7 -> Level.entries[level]
                else -> UNKNOWN
            }

            @JvmStatic
            fun toTitles(levels: List<Level>): List<String> {
                return levels.map { it.title }
            }

            @JvmStatic
            fun toKeys(levels: List<String>): List<String> {
                // Strings are normalized through parse and back to a label, so unrecognized input
                // becomes "Unknown".
                return parseAll(levels).map { it.label }
            }
        }
    }

    companion object {
        /**
         * SLACK is subtracted from the score before it is converted to hundredths of a day. The
         * next two constants are one day and six hours in milliseconds.
         */
        private const val SLACK = 5
        private const val dayPointValueInMilliseconds = 86400000
        private const val sixHoursPointInMilliseconds = 21600000

        @JvmStatic
        fun confirmValues(values: ContentValues): Boolean {
            return if (ReleaseFlags.isStable)
                values.containsKey("text") && values.containsKey("simplified_hanzi")
            else values.containsKey("text")
        }

        @JvmStatic
        fun generateUuid(): String {
            return UUID.randomUUID().toString()
        }
    }
}
