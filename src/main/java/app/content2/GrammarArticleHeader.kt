/*
 * Holds a grammar header's title, header type and an optional icon asset.
 */
package app.content2

import com.contentful.java.cda.CDAAsset
import org.pridara.duchinese.util.GrammarHeaderType

data class GrammarArticleHeader(
    val title: String,
    val type: GrammarHeaderType,
    val icon: CDAAsset?
)
