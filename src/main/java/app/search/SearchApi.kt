/*
 * One search call that returns results as a Flow.
 */
package app.search

import kotlinx.coroutines.flow.Flow
import org.pridara.duchinese.models.json.responses.SearchResponse

interface SearchApi {
    fun search(
        query: String
    ): Flow<SearchResponse>
}
