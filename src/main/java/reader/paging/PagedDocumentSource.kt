/*
 * Declares a source of paged Studiable lists with a total item count.
 */
package reader.paging

import kotlinx.coroutines.flow.Flow
import org.pridara.duchinese.models.json.Studiable

interface PagedDocumentSource {
    val totalCount: Int
    fun fetch(initialUrl: String?, nextPage: Boolean, additionalParams: Map<String, String>): Flow<List<Studiable>>
}
