/*
 * Finds a lesson's vocabulary JSON by trying a fingerprint-keyed lesson cache, then the media
 * cache, then a network fetch, and decodes it into VocabularyData. JSON taken from the media cache
 * or the network is copied into the lesson cache when a fingerprint is known, so later loads hit
 * the first source. hasCachedVocabulary checks the same two caches without decoding anything.
 */
package app.lesson.details

import android.content.Context
import app.cache.LessonCache
import app.content2.MediaCache
import app.net.ApiClient
import app.net.StringRequest
import com.android.volley.Request
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import org.pridara.duchinese.models.json.VocabularyData
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Presence alone decides the result, so this can return true even when loadVocabulary later fails
 * to decode that same JSON and returns null.
 */
fun hasCachedVocabulary(context: Context, lessonId: String, vocabularyFingerprint: String?): Boolean {
    val lessonCache = LessonCache.getInstance(context)
    if (lessonCache != null && vocabularyFingerprint != null) {
        if (lessonCache.readVocab(lessonId, vocabularyFingerprint) != null) return true
    }
    return MediaCache.getInstance(context).readJson(lessonId) != null
}

suspend fun loadVocabulary(
    context: Context,
    lessonId: String,
    vocabularyUrl: String,
    vocabularyFingerprint: String?
): VocabularyData? {
    val lessonCache = LessonCache.getInstance(context)
    if (lessonCache != null && vocabularyFingerprint != null) {
        // A cached entry that fails to decode falls through to the media cache and network instead
        // of returning null.
        lessonCache.readVocab(lessonId, vocabularyFingerprint)?.let { json ->
            parseVocabulary(json)?.let { return it }
        }
    }
    val bundleJson = MediaCache.getInstance(context).readJson(lessonId)
    if (bundleJson != null) {
        cacheLesson(lessonCache, lessonId, vocabularyFingerprint, bundleJson)
        // A media-cache hit returns its decode result directly, even null, without trying the
        // network.
        return parseVocabulary(bundleJson)
    }
    // Any failure of the request becomes null here rather than propagating to the caller.
    val json = runCatching { fetchVocabularyJson(context, vocabularyUrl) }.getOrNull()
    if (json != null) cacheLesson(lessonCache, lessonId, vocabularyFingerprint, json)
    return json?.let { parseVocabulary(it) }
}

private fun parseVocabulary(json: String): VocabularyData? =
    runCatching { Json.decodeFromString(VocabularyData.serializer(), json) }.getOrNull()

/**
 * Adapts the callback-based Volley request to a suspend call. The isActive checks skip resuming a
 * continuation that was already cancelled.
 */
private suspend fun fetchVocabularyJson(context: Context, url: String): String =
    suspendCancellableCoroutine { cont ->
        val request = StringRequest(
            Request.Method.GET, url,
            { if (cont.isActive) cont.resume(it) },
            { if (cont.isActive) cont.resumeWithException(Exception(it.message ?: "Network error")) }
        )
        ApiClient.getInstance(context).addToRequestQueue(request)
        // Cancelling the calling coroutine also cancels the queued request.
        cont.invokeOnCancellation { request.cancel() }
    }

private fun cacheLesson(lessonCache: LessonCache?, lessonId: String, fingerprint: String?, json: String) {
    // Nothing is stored without a fingerprint, because cached entries are keyed by it. Write
    // errors are swallowed so caching never blocks returning the data.
    if (fingerprint == null) return
    runCatching { lessonCache?.writeVocab(lessonId, fingerprint, json) }
}
