/*
 * Contract for loading a SectionResponse, delivered through a callback and a nullable return.
 */
package reader.paging

import org.pridara.duchinese.models.api.SectionResponse

interface SectionFetcher {

    fun fetchSection(
        params: Map<String, String>,
        onFetch: (Result<SectionResponse>) -> Unit
    ): SectionResponse?

    fun clear()
}
