/*
 * Declares the lesson and collection loading contract, with results wrapped in Resource, and a
 * process-wide singleton backed by ContentFetchServiceImpl. Callers use getInstance and then the
 * fetch, load or store calls.
 */
package app.content

import android.content.Context

import app.net.ApiClient

import api.models.DocumentListResponse

import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument

import kotlinx.coroutines.flow.Flow

interface LessonRepository {
    fun fetchFromUrl(
        fullUrl: String,
        additionalParams: Map<String, String> = emptyMap(),
    ): Flow<Resource<DocumentListResponse>>
    fun fetchFromPath(parameters: Map<String, String> = emptyMap(), path: String): Flow<Resource<DocumentListResponse>>
    fun loadLesson(lessonId: String): Flow<Resource<ListDocument>>
    fun loadLessons(collection: CRCollection): Flow<Resource<List<ListDocument>>>
    fun loadLessonsNow(collection: CRCollection): Resource<List<ListDocument>>
    fun loadCollection(collectionId: String): Flow<Resource<CRCollection>>
    suspend fun storeLessons(collection: CRCollection, lessons: List<ListDocument>)
    fun cancel()

    companion object {
        @Volatile
        private var INSTANCE: LessonRepository? = null
        // Double-checked locking: the volatile read skips the lock once set, and the second check
        // inside synchronized stops two threads from each building an instance.
        fun getInstance(context: Context): LessonRepository =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: ContentFetchServiceImpl(context).also { INSTANCE = it }
            }

        // Read from ApiClient on every access, so a changed base URL is picked up at once.
        val BASE_URL: String
            get() = ApiClient.baseUrl
        val apiV2Url: String
            get() = "${BASE_URL}api/v2/"
    }
}
