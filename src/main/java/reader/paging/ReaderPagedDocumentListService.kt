/*
 * Fetches pages of lessons through LessonRepository and emits each successful page's lesson list
 * from a cold Flow, so nothing runs until it is collected. A call either starts from a given path
 * or follows the next-page link kept from the last successful response, so a next-page call needs
 * an earlier success. The stored page also supplies totalCount.
 */
package reader.paging

import android.content.Context
import android.net.Uri
import api.models.DocumentListResponse
import app.content.LessonRepository
import app.content.Resource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import org.pridara.duchinese.models.json.Studiable

class ReaderPagedDocumentListService(context: Context, private val baseUrl: String) : PagedDocumentSource {
    private val lessonRepository = LessonRepository.getInstance(context)

    /**
     * Last successful response; totalCount stays 0 until one arrives.
     */
    private var currentPage: DocumentListResponse? = null
    private var source = Source()

    override val totalCount: Int
        get() = currentPage?.count ?: 0

    override fun fetch(
        initialUrl: String?,
        nextPage: Boolean,
        additionalParams: Map<String, String>
    ): Flow<List<Studiable>> {
        return flow {
            val result = if (initialUrl != null) {
                source.initialUrl = initialUrl
                lessonRepository.fetchFromPath(additionalParams, initialUrl)
            } else if (nextPage && source.nextPageUrl != null) {
                // Put the next page's path and query onto the base URL
                val baseUri = Uri.parse(baseUrl)
                val nextPageUri = Uri.parse(source.nextPageUrl!!)

                // Keeps baseUrl's scheme and authority but replaces its whole path with the link's
                // path, then adds the link's query.
                val builder = baseUri.buildUpon()
                    .path(nextPageUri.path)
                    .encodedQuery(nextPageUri.encodedQuery)

                val url = builder.build()

                val params = mutableMapOf<String, String>()
                // The query is moved into a map because the request URL drops it; a repeated name
                // keeps only its first value.
                for (name in url.queryParameterNames) {
                    val value = url.getQueryParameter(name)
                    if (value != null) {
                        params[name] = value
                    }
                }

                // Caller params win on clashes, e.g. page=2 in the link and page=3 passed sends
                // page=3.
                params.putAll(additionalParams)

                lessonRepository.fetchFromUrl(url.buildUpon().clearQuery().build().toString(), params)
            } else {
                throw IllegalStateException("No valid URL for fetching data.")
            }

            // Loading is skipped and Error ends the flow with an exception; Success stores the
            // page and its next link before emitting.
            result.collect { result ->
                when (result) {
                    is Resource.Success -> {
                        currentPage = result.data
                        source.nextPageUrl = result.data.nextPageUrl
                        emit(result.data.lessons)
                    }
                    is Resource.Loading -> {}
                    is Resource.Error -> throw IllegalStateException(result.message)
                }
            }
        }
    }

    private data class Source(var initialUrl: String? = null, var nextPageUrl: String? = null)
}
