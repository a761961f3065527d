/*
 * Ignores params and returns a section built by SampleSectionFactory, reporting the same outcome
 * through onFetch as success or failure. On failure it returns null, and clear does nothing.
 */
package reader.paging

import app.content2.SampleSectionFactory
import org.pridara.duchinese.models.api.SectionResponse

class RemoteSectionFetcher : SectionFetcher {

    override fun clear() {}

    override fun fetchSection(
        params: Map<String, String>,
        onFetch: (Result<SectionResponse>) -> Unit
    ): SectionResponse? {
        return try {
            val response = SampleSectionFactory.instance.createSampleResponse()
            onFetch(Result.success(response))
            response
        } catch (e: Exception) {
            onFetch(Result.failure(e))
            null
        }
    }
}
