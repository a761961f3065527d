package app.content2

import com.contentful.java.cda.CDAAsset

/**
 * One item of a guide section. guideId is the entry id of the article it links to, and articleId
 * the id of an Android-only article that replaces it when set.
 */
data class GuideSectionItem(
    val title: String,
    val description: String,
    val image: CDAAsset,
    val guideId: String,
    val articleId: String?
)
