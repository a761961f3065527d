/*
 * Owns the JSON cache files kept in the app's cache directory, with one fixed file name for each
 * CacheType, and clears them when app-wide notifications arrive. A single instance is built from
 * the application context through factory. On first creation it starts listening to
 * NotificationCenter on an IO scope. SectionResponseCache and StatisticsCache read and write the
 * files themselves through CacheType.getFile. This class only deletes files and checks whether one
 * was written today.
 */
package app.cache

import android.annotation.SuppressLint
import android.content.Context
import app.content2.Logger
import app.notifications.Notification2
import app.notifications.NotificationCenter
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

@SuppressLint("StaticFieldLeak")
class ResponseFileCache private constructor(val context: Context) {

    /**
     * Each entry maps to its own file, so a new entry also needs a file name below and, if it
     * holds statistics, a call in clearStatistics.
     */
    enum class CacheType {
        READ,
        STORIES,
        COURSES,
        ARTICLES,
        MY_PAGE,
        LESSON_LIST,

        // Statistics
        STATISTICS_WORD_ALL,
        STATISTICS_WORD_MONTH,
        STATISTICS_WORD_WEEK,
        STATISTICS_CHARACTER_ALL,
        STATISTICS_CHARACTER_MONTH,
        STATISTICS_CHARACTER_WEEK,
        STATISTICS_LESSON_ALL,
        STATISTICS_LESSON_MONTH,
        STATISTICS_LESSON_WEEK;

        private val fileName: String
            get() = when (this) {
                READ -> "kotlin_lessonsCache_read.json"
                STORIES -> "kotlin_lessonsCache_stories.json"
                COURSES -> "kotlin_lessonsCache_courses.json"
                ARTICLES -> "kotlin_lessonsCache_articles.json"
                MY_PAGE -> "kotlin_MyPageCache.json"
                LESSON_LIST -> "kotlin_LessonListCache.json"
                STATISTICS_WORD_ALL -> "kotlin_stats_word_all.json"
                STATISTICS_WORD_MONTH -> "kotlin_stats_word_month.json"
                STATISTICS_WORD_WEEK -> "kotlin_stats_word_week.json"
                STATISTICS_CHARACTER_ALL -> "kotlin_stats_character_all.json"
                STATISTICS_CHARACTER_MONTH -> "kotlin_stats_character_month.json"
                STATISTICS_CHARACTER_WEEK -> "kotlin_stats_character_week.json"
                STATISTICS_LESSON_ALL -> "kotlin_stats_lesson_all.json"
                STATISTICS_LESSON_MONTH -> "kotlin_stats_lesson_month.json"
                STATISTICS_LESSON_WEEK -> "kotlin_stats_lesson_week.json"
            }

        /**
         * Returns null, after logging, only when building the File throws.
         */
        fun getFile(context: Context): File? {
            return try {
                File(context.cacheDir, fileName)
            } catch (e: Exception) {
                Logger.recordNonFatal("KotlinSerializationCache", "Failed to get cache file: ${e.message}")
                null
            }
        }
    }

    /**
     * SupervisorJob keeps the scope alive if one collector fails. The scope is never cancelled, so
     * it lasts as long as the singleton.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    companion object {
        val factory = CacheProvider()

        @Volatile
        private var instance: ResponseFileCache? = null

        class CacheProvider internal constructor() {
            fun getInstance(context: Context): ResponseFileCache {
                // Double-checked locking. observeNotifications runs inside the lock and only on
                // first creation, so the subscription is registered once.
                return instance ?: synchronized(this) {
                    instance ?: ResponseFileCache(context.applicationContext).also {
                        instance = it
                        it.observeNotifications()
                    }
                }
            }
        }
    }

    private fun clearAll() {
        CacheType.entries.forEach { clearCache(it) }
    }

    private fun observeNotifications() {
        // Subscription, user and level changes wipe every cache file, statistics included. A
        // read-lesson change wipes only the nine statistics files, so the lesson lists stay.
        NotificationCenter.events.onEach { event ->
            when (event) {
                is Notification2.SubscriptionChanged,
                is Notification2.UserChanged,
                is Notification2.EstimatedLevelChanged -> clearAll()
                is Notification2.ReadLessonChanged -> clearStatistics()
                else -> {}
            }
        }.launchIn(scope)
    }

    /**
     * Clear all statistics cache files.
     */
    fun clearStatistics() {
        clearCache(CacheType.STATISTICS_WORD_ALL)
        clearCache(CacheType.STATISTICS_WORD_MONTH)
        clearCache(CacheType.STATISTICS_WORD_WEEK)
        clearCache(CacheType.STATISTICS_CHARACTER_ALL)
        clearCache(CacheType.STATISTICS_CHARACTER_MONTH)
        clearCache(CacheType.STATISTICS_CHARACTER_WEEK)
        clearCache(CacheType.STATISTICS_LESSON_ALL)
        clearCache(CacheType.STATISTICS_LESSON_MONTH)
        clearCache(CacheType.STATISTICS_LESSON_WEEK)
    }

    /**
     * Missing files are skipped. A delete that returns false is not reported; only thrown
     * exceptions are logged.
     */
    fun clearCache(cacheType: CacheType) {
        val file = cacheType.getFile(context) ?: return
        try {
            if (file.exists()) {
                file.delete()
            }
        } catch (e: Exception) {
            Logger.recordNonFatal("KotlinSerializationCache#clearResponse","Failed to clear ${cacheType.name}: ${e.message}")
        }
    }

    fun isCachedToday(cacheType: CacheType): Boolean {
        val file = cacheType.getFile(context) ?: return false
        if (!file.exists()) return false
        val lastModified = file.lastModified()
        // Finds midnight today in the device's default time zone. For example, a file written at
        // 23:50 yesterday and checked at 08:00 is older than midnight, so the method returns
        // false.
        val calendar = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        return lastModified >= calendar.timeInMillis
    }
}
