package tracking

import android.content.Context

/**
 * Which sections of a page were already reported as seen; PageSectionViewModel clears it when the
 * page is reloaded, so a reloaded section is reported again.
 */
interface SectionTrackingService {
    fun clear()
}

class SectionTrackingServiceImpl(context: Context) : SectionTrackingService {
    private val reportedSectionIds = mutableSetOf<String>()

    override fun clear() {
        reportedSectionIds.clear()
    }
}
