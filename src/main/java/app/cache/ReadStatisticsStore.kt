/*
 * Reads and writes one JSON file of word, character and lesson totals in the app's files
 * directory, through a shared singleton. load falls back to zero totals on any IOException. save
 * overwrites the whole file and drops write errors. reset deletes the file and creates an empty
 * one in its place.
 */
package app.cache

import android.content.Context
import app.content2.JsonMapper
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import org.pridara.duchinese.models.json.JsonReadStatistics

/**
 * Persists reading statistics locally.
 */
@Suppress("unused")
internal class ReadStatisticsStore private constructor(context: Context) {

    companion object Provider {
        @Volatile
        private var instance: ReadStatisticsStore? = null

        @JvmStatic
        fun getInstance(context: Context): ReadStatisticsStore {
            // Double-checked locking: the volatile field lets later calls skip the lock, and the
            // second check inside the lock stops two threads from each building an instance.
            return instance ?: synchronized(this) {
                instance ?: ReadStatisticsStore(context).also {
                    instance = it
                }
            }
        }
    }

    private val contextRef = WeakReference(context.applicationContext)

    private val file: File
        get() = File(contextRef.get()?.filesDir, "read_statistics.json")

    fun reset() {
        file.delete()
        file.createNewFile()
    }

    fun load(): JsonReadStatistics {
        val reader = JsonMapper.reader()
            .forType(JsonReadStatistics::class.java)

        return try {
            reader.readValue(file)
        } catch (ex: IOException) {
            JsonReadStatistics.zero()
        }
    }

    fun save(
        wordCount: Int,
        characterCount: Int,
        lessonCount: Int,
    ) {
        val writer = JsonMapper.writer()
        try {
            writer.writeValue(file, JsonReadStatistics(
                wordCount,
                characterCount,
                lessonCount,
            ))
        } catch (ex: IOException) {
            // write failures are ignored
        }
    }
}
