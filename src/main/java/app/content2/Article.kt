/*
 * Carries one content article: its identity, optional artwork, a minimum Android build, a
 * replaceable body and lookups for referenced assets and entries.
 */
package app.content2

import com.contentful.java.cda.CDAAsset

data class Article(
    val title: String?,
    val slug: String,
    val icon: CDAAsset?,
    val image: CDAAsset?,
    val minimumBuildAndroid: Int?,
    var body: Map<*, *>,
    val assets: Map<String, CDAAsset>,
    val linkedEntries: Map<String, LinkedEntry>
)
