package app.content

import android.content.Context
import android.util.Log
import api.models.DocumentListResponse
import app.cache.CourseLessonCache
import app.net.FetchService
import app.net.VolleyFetchService
import app.serialization.AppSerializers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flow
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.CRCollectionExtensions
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.ListDocumentExtensions

/**
 * Every fetch method returns a cold flow that emits Loading first, then one Success per response
 * from its fetch service, or a single Error carrying the exception message.
 */
class ContentFetchServiceImpl(context: Context) : LessonRepository {

    private val logTag = "ContentFetchService"
    private val lessonsFetcher: FetchService<LessonsResponse> = VolleyFetchService(context,
        LessonsResponse(
            emptyList()
        )
    )
    private val contentFetcher = VolleyFetchService(context, DocumentListResponse()) // For API endpoints
    private val lessonFetcher = VolleyFetchService(context, ListDocumentExtensions.empty()) // For single lessons
    private val collectionFetcher = VolleyFetchService(context, CRCollectionExtensions.empty()) // For collections
    private val cacheStore: CourseLessonCache = CourseLessonCache.getInstance(context)
    /**
     * Resolved on first use rather than at construction, then reused.
     */
    private val apiBaseUrl: String by lazy { LessonRepository.apiV2Url } // Fetch once and cache
    private val cdnBaseUrl: String by lazy { LessonRepository.BASE_URL } // Fetch once and cache

    override fun loadLessons(collection: CRCollection): Flow<Resource<List<ListDocument>>> = flow {
        emit(Resource.Loading)

        // Construct full URL to the lessons list
        val endpoint = if (collection.lessonsPath.startsWith("http")) {
            collection.lessonsPath
        } else {
            // Relative paths are resolved against the server base with any leading slash dropped,
            // so "/x.json" and "x.json" give the same URL; paths starting with "http" are used
            // unchanged.
            cdnBaseUrl + collection.lessonsPath.removePrefix("/")
        }

        // Fetch lessons from network
        lessonsFetcher.fetch(
            parameters = emptyMap<String, String>(),
            path = endpoint
        ).collect { response ->
            // Save to cache
            storeLessons(collection, response.lessons)

            // Emit success with fetched responses
            emit(Resource.Success(response.lessons))
        }
    }.errorOnFailure("Failed to fetch lessons")

    override fun fetchFromUrl(
        fullUrl: String,
        additionalParams: Map<String, String>
    ): Flow<Resource<DocumentListResponse>> = flow {
        emit(Resource.Loading)

        contentFetcher.fetch(
            parameters = additionalParams,
            path = fullUrl
        ).collect {
            emit(Resource.Success(it))
        }
    }.errorOnFailure("Failed to fetch content from URL")

    override fun loadLesson(lessonId: String): Flow<Resource<ListDocument>> = flow {
        emit(Resource.Loading)

        // Use the lessonFetcher to fetch a single lesson by ID
        val additionalParams = mapOf("id" to lessonId)
        // The id goes both into the path and into the "id" parameter.
        val endpoint = "documents/$lessonId"

        lessonFetcher.fetch(
            parameters = additionalParams,
            path = apiBaseUrl + endpoint
        ).collect {
            emit(Resource.Success(it))
        }
    }.errorOnFailure("Failed to fetch lesson")

    /**
     * Cancels in-flight requests on all four services, not only the one most recently used.
     */
    override fun cancel() {
        lessonsFetcher.cancel()
        contentFetcher.cancel()
        lessonFetcher.cancel()
        collectionFetcher.cancel()
    }

    override fun fetchFromPath(
        parameters: Map<String, String>,
        path: String
    ): Flow<Resource<DocumentListResponse>> = flow {
        emit(Resource.Loading)

        // Construct full URL if necessary
        val fullUrl = if (path.startsWith("http")) {
            path
        } else {
            // This resolves the same way as lessons, but against the API base instead of the
            // server base.
            apiBaseUrl + path.removePrefix("/")
        }

        contentFetcher.fetch(
            parameters = parameters,
            path = fullUrl
        ).collect {
            emit(Resource.Success(it))
        }
    }.errorOnFailure("Failed to fetch content")

    override fun loadCollection(collectionId: String): Flow<Resource<CRCollection>> = flow {
        emit(Resource.Loading)

        // Use the collectionFetcher to fetch a single collection by ID
        val additionalParams = mapOf("id" to collectionId)
        val endpoint = "courses/$collectionId"

        collectionFetcher.fetch(
            parameters = additionalParams,
            path = apiBaseUrl + endpoint
        ).collect {
            emit(Resource.Success(it))
        }
    }.errorOnFailure("Failed to fetch collection")

    /**
     * Ends the flow with an Error for an exception from its fetch. catch sees only upstream
     * failures, so an exception thrown by the collector at emit passes through unchanged.
     */
    private fun <T> Flow<Resource<T>>.errorOnFailure(message: String): Flow<Resource<T>> = catch { e ->
        if (e !is Exception) throw e
        emit(Resource.Error(e.message ?: message))
    }

    override suspend fun storeLessons(collection: CRCollection, lessons: List<ListDocument>) {
        try {
            // The list is wrapped in LessonsResponse so that loadLessonsNow can decode it with the
            // same serializer; both sides must keep this shape.
            val response = LessonsResponse(lessons)
            val updatedJson = AppSerializers.json.encodeToString(LessonsResponse.serializer(), response)
            // The key (type, identifier) must match the one loadLessonsNow reads.
            cacheStore.put(collection.type, collection.identifier, updatedJson)
        } catch (e: Exception) {
            // Ignore cache write failures
        }
    }

    /**
     * Reads only the local store, with no network call. A cached empty list is still Success; a
     * missing entry, a parse failure or a store exception each give Error.
     */
    override fun loadLessonsNow(collection: CRCollection): Resource<List<ListDocument>> {
        // Synchronously return cached list if available, otherwise error
        return try {
            val cachedJson = cacheStore.getCachedJson(collection.type, collection.identifier)
            if (cachedJson != null) {
                try {
                    val cached = AppSerializers.json.decodeFromString(
                        LessonsResponse.serializer(),
                        cachedJson
                    )
                    Resource.Success(cached.lessons)
                } catch (e: Exception) {
                    Log.w(logTag, "Failed to parse cached lessons with Kotlinx Serialization: ${e.message}")
                    Resource.Error("Failed to parse cached lessons: ${e.message}")
                }
            } else {
                Resource.Error("No cached lessons found")
            }
        } catch (e: Exception) {
            Resource.Error(e.message ?: "Failed to load lessons from cache")
        }
    }
}
