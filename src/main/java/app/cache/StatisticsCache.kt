/*
 * Caches statistics JSON trees in the ResponseFileCache files, one for each ExpandType and
 * TimeSegment pair. saveStatistics turns the tree into text and stores that text as a JSON string
 * literal. loadStatistics first applies the freshness rule, then unwraps the literal and parses
 * the tree again. ALL entries stay valid until ResponseFileCache deletes the statistics files on a
 * read-lesson or account change.
 */
package app.cache

import android.content.Context
import app.chart.ExpandType
import app.chart.TimeSegment
import app.content2.JsonMapper
import app.content2.Logger
import app.serialization.AppSerializers
import com.fasterxml.jackson.databind.JsonNode

/**
 * File-based cache for statistics API responses.
 * Separate caches for each dataType + timeSegment combination.
 *
 * Retention policy:
 * - ALL: cached data is always used
 * - MONTH/WEEK: cached data is only used if it was written today
 */
internal class StatisticsCache private constructor(
    context: Context
) {
    /**
     * Double-checked locking on the companion. The instance keeps no context of its own, only the
     * ResponseFileCache singleton, which is built from the application context.
     */
    companion object Provider {
        @Volatile
        private var instance: StatisticsCache? = null

        fun get(context: Context): StatisticsCache {
            return instance ?: synchronized(Provider) {
                instance ?: StatisticsCache(context).also {
                    instance = it
                }
            }
        }
    }

    private val cache = ResponseFileCache.factory.getInstance(context)

    /**
     * Covers all nine statistics CacheType entries, one for each combination.
     */
    private fun getCacheType(dataType: ExpandType, timeSegment: TimeSegment): ResponseFileCache.CacheType = when (dataType) {
        ExpandType.WORD -> when (timeSegment) {
            TimeSegment.ALL -> ResponseFileCache.CacheType.STATISTICS_WORD_ALL
            TimeSegment.MONTH -> ResponseFileCache.CacheType.STATISTICS_WORD_MONTH
            TimeSegment.WEEK -> ResponseFileCache.CacheType.STATISTICS_WORD_WEEK
        }
        ExpandType.CHARACTER -> when (timeSegment) {
            TimeSegment.ALL -> ResponseFileCache.CacheType.STATISTICS_CHARACTER_ALL
            TimeSegment.MONTH -> ResponseFileCache.CacheType.STATISTICS_CHARACTER_MONTH
            TimeSegment.WEEK -> ResponseFileCache.CacheType.STATISTICS_CHARACTER_WEEK
        }
        ExpandType.LESSON -> when (timeSegment) {
            TimeSegment.ALL -> ResponseFileCache.CacheType.STATISTICS_LESSON_ALL
            TimeSegment.MONTH -> ResponseFileCache.CacheType.STATISTICS_LESSON_MONTH
            TimeSegment.WEEK -> ResponseFileCache.CacheType.STATISTICS_LESSON_WEEK
        }
    }

    fun loadStatistics(dataType: ExpandType, timeSegment: TimeSegment): JsonNode? {
        val cacheType = getCacheType(dataType, timeSegment)

        // For MONTH/WEEK: only use cache if already fetched today
        if ((timeSegment == TimeSegment.WEEK || timeSegment == TimeSegment.MONTH) && !cache.isCachedToday(cacheType)) {
            return null
        }

        val file = cacheType.getFile(cache.context)
        // A decode failure deletes the file so the data is fetched again. A missing file or a null
        // from getFile simply yields null.
        val decoded = if (file != null && file.exists()) {
            try {
                val jsonString = file.readText()
                AppSerializers.json.decodeFromString<String>(jsonString)
            } catch (e: Exception) {
                Logger.recordNonFatal("KotlinSerializationCache#loadResponse","Failed to load ${cacheType.name}: ${e.message}")
                file.delete()
                null
            }
        } else {
            null
        }
        // For example, a stored file containing "{\"a\":1}" decodes to the text {"a":1}, which
        // parses to an object node. A parse failure here returns null but leaves the file in
        // place.
        return decoded?.let {
            try {
                JsonMapper.reader().readTree(it)
            } catch (e: Exception) {
                null
            }
        }
    }

    fun saveStatistics(dataType: ExpandType, timeSegment: TimeSegment, data: JsonNode) {
        try {
            // Turning the tree into text happens outside the inner try, so any failure there falls
            // through to the outer catch and is dropped without logging.
            val stringValue = JsonMapper.writer().writeValueAsString(data)
            val cacheType = getCacheType(dataType, timeSegment)
            val file = cacheType.getFile(cache.context) ?: return
            try {
                file.writeText(AppSerializers.json.encodeToString(stringValue))
            } catch (e: Exception) {
                Logger.recordNonFatal("KotlinSerializationCache#saveResponse","Failed to save ${cacheType.name}: ${e.message}")
            }
        } catch (e: Exception) { }
    }

}
