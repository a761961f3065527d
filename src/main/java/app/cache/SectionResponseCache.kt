/*
 * Persists the latest SectionResponse for one Endpoint as a JSON file managed by
 * ResponseFileCache, implementing SectionStore. Each endpoint maps to its own CacheType and every
 * save overwrites that file. Reads have no age check, so an entry lasts until clear runs or a
 * ResponseFileCache notification deletes it.
 */
package app.cache

import android.content.Context
import app.content2.Logger
import app.serialization.AppSerializers
import org.pridara.duchinese.models.api.SectionResponse
import org.pridara.duchinese.services.lessons.ReadContentCachedFetchService.Endpoint
import reader.paging.SectionStore

/**
 * File-based cache for SectionResponse using kotlinx.serialization.
 * Single-item cache - only stores the most recent response per endpoint.
 */
class SectionResponseCache(
    private val context: Context,
    private val endpoint: Endpoint,
) : SectionStore {
    /**
     * Instances for the same endpoint share one file through this singleton.
     */
    private val cache = ResponseFileCache.factory.getInstance(context)

    companion object

    private fun Endpoint.getCacheType(): ResponseFileCache.CacheType = when (this) {
        Endpoint.READ -> ResponseFileCache.CacheType.READ
        Endpoint.STORIES -> ResponseFileCache.CacheType.STORIES
        Endpoint.COURSES -> ResponseFileCache.CacheType.COURSES
        Endpoint.ARTICLES -> ResponseFileCache.CacheType.ARTICLES
    }

    override fun clear() {
        cache.clearCache(endpoint.getCacheType())
    }

    /**
     * A file that fails to read or decode is logged and deleted, so the next call reports a miss
     * instead of failing again.
     */
    override fun getSection(): SectionResponse? {
        val cacheType = endpoint.getCacheType()
        val file = cacheType.getFile(cache.context) ?: return null
        return try {
            if (!file.exists()) return null
            val jsonString = file.readText()
            AppSerializers.json.decodeFromString<SectionResponse>(jsonString)
        } catch (e: Exception) {
            Logger.recordNonFatal("KotlinSerializationCache#loadResponse","Failed to load ${cacheType.name}: ${e.message}")
            file.delete()
            null
        }
    }

    /**
     * Errors are logged and dropped; callers get no signal that the section was not stored.
     */
    override fun setSection(sectionResponse: SectionResponse) {
        val cacheType = endpoint.getCacheType()
        val file = cacheType.getFile(cache.context) ?: return
        try {
            val jsonString = AppSerializers.json.encodeToString(sectionResponse)
            file.writeText(jsonString)
        } catch (e: Exception) {
            Logger.recordNonFatal("KotlinSerializationCache#saveResponse","Failed to save ${cacheType.name}: ${e.message}")
        }
    }
}
