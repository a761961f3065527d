/*
 * Model the Contentful SDK fills from "guide" entries, with each annotated property taking its
 * same-named field; ContentfulRepository turns it into a Guide.
 */
package org.pridara.duchinese.util

import com.contentful.java.cda.TransformQuery

@TransformQuery.ContentfulEntryModel("guide")
class ContentfulGuide {
    @TransformQuery.ContentfulField
    lateinit var slug: String

    @TransformQuery.ContentfulField
    lateinit var title: String

    @TransformQuery.ContentfulField
    lateinit var description: String

    /**
     * Unlike the other fields this one is nullable, so a guide without sections still maps.
     */
    @TransformQuery.ContentfulField
    var sections: List<ContentfulGuideSection>? = null
}
