package reader.paging

import org.pridara.duchinese.models.api.SectionResponse

interface SectionStore {
    /**
     * Holds at most one section; null means nothing is stored.
     */
    var section: SectionResponse?

    fun clear()
}
