/*
 * Contract for holding a SectionResponse that can be read, replaced or cleared.
 */
package reader.paging

import org.pridara.duchinese.models.api.SectionResponse

interface SectionStore {
    fun getSection(): SectionResponse?

    fun setSection(sectionResponse: SectionResponse)

    fun clear()
}
