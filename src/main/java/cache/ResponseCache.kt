package cache

import android.content.Context
import app.cache.ResponseFileCache
import app.content2.JsonMapper
import app.content2.Logger
import org.pridara.duchinese.models.json.MyPageResponse

/**
 * The last answer of a whole-screen request, kept in its ResponseFileCache file (which that cache
 * clears when the user, subscription or level changes) so a screen can show it before the network
 * answers.
 */
class ResponseCache private constructor(context: Context) {

    enum class CacheKey(val type: ResponseFileCache.CacheType, val responseClass: Class<*>) {
        MyPage(ResponseFileCache.CacheType.MY_PAGE, MyPageResponse::class.java),
    }

    private val files = ResponseFileCache.factory.getInstance(context)

    /** Null when nothing is stored or the file cannot be read back (the file is then dropped). */
    fun get(key: CacheKey): Any? {
        val file = key.type.getFile(files.context) ?: return null
        if (!file.exists()) return null
        return try {
            JsonMapper.reader().forType(key.responseClass).readValue<Any>(file)
        } catch (e: Exception) {
            Logger.recordNonFatal("ResponseCache#get", "Failed to load ${key.name}: ${e.message}")
            file.delete()
            null
        }
    }

    fun put(key: CacheKey, response: Any) {
        val file = key.type.getFile(files.context) ?: return
        try {
            JsonMapper.writer().writeValue(file, response)
        } catch (e: Exception) {
            Logger.recordNonFatal("ResponseCache#put", "Failed to save ${key.name}: ${e.message}")
        }
    }

    fun remove(key: CacheKey) {
        files.clearCache(key.type)
    }

    companion object {
        @Volatile
        private var instance: ResponseCache? = null

        @JvmStatic
        fun getInstance(context: Context): ResponseCache =
            instance ?: synchronized(this) {
                instance ?: ResponseCache(context.applicationContext).also { instance = it }
            }
    }
}
