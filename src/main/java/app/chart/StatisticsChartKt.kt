/*
 * Maps each ExpandType on the statistics screen to its chart title, server path, cached total,
 * stored time range and info-panel resources. It also picks which level milestones to show against
 * the learner's counts. Level thresholds come from one of two tables chosen by
 * ReleaseFlags.isStable(). The stable table rises with level number, while the other falls. The
 * time segment for each type is kept in one private SharedPreferences file, keyed per type and
 * stored as the enum ordinal.
 */
package app.chart

import android.content.Context
import app.cache.ReadStatisticsStore
import app.resources.ReleaseFlags
import org.pridara.duchinese.R
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.json.JsonReadStatistics
import org.pridara.duchinese.models.json.LessonChartPoint

val ExpandType.chartTitleResId: Int
    get() = when (this) {
        ExpandType.WORD -> R.string.words_chart_title
        ExpandType.CHARACTER -> R.string.characters_chart_title
        ExpandType.LESSON -> R.string.lessons_chart_title
    }

val ExpandType.endpointPath: String
    get() = when (this) {
        ExpandType.WORD -> "statistics/words_chart_data"
        ExpandType.CHARACTER -> "statistics/characters_chart_data"
        ExpandType.LESSON -> "statistics/lessons_chart_data"
    }

/**
 * The store is loaded again on every call, and only one field of the result is used.
 */
internal fun ExpandType.getCount(readStatisticsCache: ReadStatisticsStore): Int = when (this) {
    ExpandType.WORD -> readStatisticsCache.load().wordCount
    ExpandType.CHARACTER -> readStatisticsCache.load().characterCount
    ExpandType.LESSON -> readStatisticsCache.load().lessonCount
}

private val ExpandType.savedTimeSegmentKey: String
    get() = when (this) {
        ExpandType.WORD -> "word_time_segment"
        ExpandType.CHARACTER -> "character_time_segment"
        ExpandType.LESSON -> "lesson_time_segment"
    }

fun ExpandType.getChartLevels(context: Context, statistics: JsonReadStatistics): List<Pair<CoreWord.Level, Int>> {
    val allLevels = CoreWord.Level.getAllLevels()
    val levelsPassed = allLevels.filter {
        when (this) {
            ExpandType.WORD -> it.wordsLimitCount <= statistics.wordCount
            ExpandType.CHARACTER -> it.charactersLimitCount <= statistics.characterCount
            else -> false
        }
    }
    val levelsTodo = allLevels.filter {
        when (this) {
            ExpandType.WORD -> it.wordsLimitCount > statistics.wordCount
            ExpandType.CHARACTER -> it.charactersLimitCount > statistics.characterCount
            else -> false
        }
    }
    // Window sizes come from integer resources, so they may vary by device configuration.
    val levelsTodoCount = context.resources.getInteger(R.integer.chart_levels_todo_count)
    val levelsPassedCount = context.resources.getInteger(R.integer.chart_levels_passed_count)

    // Show the most recently passed levels followed by the next ones to reach;
    // near either end of the level list, fall back to a window at that end.
    return when {
        levelsTodo.size >= levelsTodoCount && levelsPassed.size >= levelsPassedCount ->
            levelsPassed.takeLast(levelsPassedCount) + levelsTodo.take(levelsTodoCount)
        levelsTodo.size < levelsTodoCount ->
            allLevels.takeLast(levelsPassedCount + levelsTodoCount)
        else ->
            allLevels.take(levelsPassedCount + levelsTodoCount)
    }.map {
        // Each level is paired with its threshold for this type; LESSON pairs every level with 0.
        val count = when (this) {
            ExpandType.WORD -> it.wordsLimitCount
            ExpandType.CHARACTER -> it.charactersLimitCount
            else -> 0
        }

        it to count
    }
}

val ExpandType.learnedInfoTitleResId: Int?
    get() = when (this) {
        ExpandType.WORD -> R.string.words_info_learned_title
        ExpandType.CHARACTER -> R.string.characters_info_learned_title
        else -> null
    }

/**
 * WORD and CHARACTER share the same extra string, and LESSON gets null, as in the other info
 * properties.
 */
val ExpandType.learnedExtraResId: Int?
    get() = when (this) {
        ExpandType.WORD, ExpandType.CHARACTER -> R.string.characters_info_learned_extra
        else -> null
    }

val ExpandType.learnedCountTextColorResId: Int?
    get() = when (this) {
        ExpandType.WORD, ExpandType.CHARACTER -> 2131099768
        else -> null
    }

val ExpandType.newReadInfoTitleResId: Int?
    get() = when (this) {
        ExpandType.WORD -> R.string.words_info_new_read_title
        ExpandType.CHARACTER -> R.string.characters_info_new_read_title
        else -> null
    }

val ExpandType.newReadExtraResId: Int?
    get() = when (this) {
        ExpandType.WORD, ExpandType.CHARACTER -> R.string.characters_info_new_read_extra
        else -> null
    }

val ExpandType.newReadCountTextColorResId: Int?
    get() = when (this) {
        ExpandType.WORD, ExpandType.CHARACTER -> 2131099848
        else -> null
    }

/**
 * With a null context nothing is saved. The value is stored as an ordinal, so reordering
 * TimeSegment changes what saved values mean.
 */
fun ExpandType.saveTimeSegment(context: Context?, timeSegment: TimeSegment) {
    val preferences = context?.getSharedPreferences("read_statistics_time_segment", Context.MODE_PRIVATE)
    val editor = preferences?.edit()
    editor?.putInt(savedTimeSegmentKey, timeSegment.ordinal)
    editor?.apply()
}

/**
 * Falls back to ALL when there is no context or no stored value. A stored ordinal outside
 * TimeSegment.entries would throw.
 */
fun ExpandType.loadTimeSegment(context: Context?): TimeSegment {
    val preferences = context?.getSharedPreferences("read_statistics_time_segment", Context.MODE_PRIVATE)
    return preferences?.getInt(savedTimeSegmentKey, TimeSegment.ALL.ordinal)
        ?.let { TimeSegment.entries[it] }
        ?: TimeSegment.ALL
}

val TimeSegment.fromDaysAgo: Int
    get() = when (this) {
        TimeSegment.ALL -> 0
        TimeSegment.MONTH -> 30
        TimeSegment.WEEK -> 6
    }

/**
 * Word threshold for reaching a level. The stable table stops at LEVEL_6 and the other runs to
 * LEVEL_7. An unlisted level gets 0, which getChartLevels counts as passed for any non-negative
 * count.
 */
private val CoreWord.Level.wordsLimitCount: Int
    get() = if (ReleaseFlags.isStable()) {
        when (this) {
            CoreWord.Level.LEVEL_1 -> 150
            CoreWord.Level.LEVEL_2 -> 300
            CoreWord.Level.LEVEL_3 -> 600
            CoreWord.Level.LEVEL_4 -> 1200
            CoreWord.Level.LEVEL_5 -> 2500
            CoreWord.Level.LEVEL_6 -> 5000
            else -> 0
        }
    } else {
        when (this) {
            CoreWord.Level.LEVEL_1 -> 7800
            CoreWord.Level.LEVEL_2 -> 4700
            CoreWord.Level.LEVEL_3 -> 3000
            CoreWord.Level.LEVEL_4 -> 1500
            CoreWord.Level.LEVEL_5 -> 800
            CoreWord.Level.LEVEL_6 -> 450
            CoreWord.Level.LEVEL_7 -> 250
            else -> 0
        }
    }

/**
 * Same scheme for characters. For example, LEVEL_3 needs 600 in the stable table and 1250 in the
 * other.
 */
private val CoreWord.Level.charactersLimitCount: Int
    get() = if (ReleaseFlags.isStable()) {
        when (this) {
            CoreWord.Level.LEVEL_1 -> 175
            CoreWord.Level.LEVEL_2 -> 350
            CoreWord.Level.LEVEL_3 -> 600
            CoreWord.Level.LEVEL_4 -> 1000
            CoreWord.Level.LEVEL_5 -> 1600
            CoreWord.Level.LEVEL_6 -> 2600
            else -> 0
        }
    } else {
        when (this) {
            CoreWord.Level.LEVEL_1 -> 1900
            CoreWord.Level.LEVEL_2 -> 1500
            CoreWord.Level.LEVEL_3 -> 1250
            CoreWord.Level.LEVEL_4 -> 750
            CoreWord.Level.LEVEL_5 -> 500
            CoreWord.Level.LEVEL_6 -> 250
            CoreWord.Level.LEVEL_7 -> 150
            else -> 0
        }
    }

/**
 * Stack values for one lesson bar: counts in the natural order of their level keys, reversed
 * outside stable builds.
 */
fun LessonChartPoint.lessonCounts(): List<Float> {
    val sortedLevels = levels.toSortedMap().values.map { it.toFloat() }

    return if (ReleaseFlags.isStable()) {
        sortedLevels
    } else {
        sortedLevels.reversed()
    }
}
