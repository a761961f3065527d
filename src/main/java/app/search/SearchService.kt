/*
 * Runs search queries through VolleyFetchService. It sends the query as the "q" parameter to the
 * documents search endpoint under ApiClient.baseUrl.
 */
package app.search

import android.content.Context
import app.net.ApiClient
import app.net.VolleyFetchService
import kotlinx.coroutines.flow.Flow
import org.pridara.duchinese.models.json.responses.SearchResponse

class SearchService(private val context: Context): VolleyFetchService<SearchResponse>(context, SearchResponse()), SearchApi {
    /**
     * Builds the query map and URL, then passes them to fetch, which produces the Flow.
     */
    override fun search(
        query: String
    ): Flow<SearchResponse> =
        fetch(
            mapOf(
                "q" to query
            ),
            searchUrl(),
            true
        )

    companion object {
        // The endpoint under the configured server (ApiClient.baseUrl).
        private fun searchUrl(): String = ApiClient.baseUrl + "api/v2/documents/search"
    }
}
