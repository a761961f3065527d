/*
 * Holds a grammar article's body map and string-keyed assets and entries; only body is
 * reassignable.
 */
package app.content2

import com.contentful.java.cda.CDAAsset

data class GrammarArticle(
    val title: String,
    val slug: String,
    val level: Int?,
    var body: Map<*, *>,
    val assets: Map<String, CDAAsset>,
    val linkedEntries: Map<String, LinkedEntry>,
    val embeddedEntries: Map<String, Any>
)
