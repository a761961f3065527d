package org.pridara.duchinese.util

import com.contentful.java.cda.CDAEntry
import com.contentful.java.cda.TransformQuery

/**
 * Entries of the "guideSection" content type, filled by observeAndTransform as the sections of a
 * ContentfulGuide. Its items stay plain entries, read through the LocalizedResource extensions.
 */
@TransformQuery.ContentfulEntryModel("guideSection")
class ContentfulGuideSection {
    @TransformQuery.ContentfulField
    var title: String? = null

    @TransformQuery.ContentfulField
    var items: List<CDAEntry>? = null
}
