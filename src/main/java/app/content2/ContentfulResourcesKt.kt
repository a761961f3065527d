/*
 * Turns Contentful entry data into guide models. Helpers read linked-entry ids from the raw field
 * maps under the "en-US" locale key, read typed fields, and pull asset ids from rich-text blocks.
 * toGuide then builds Guide, GuideSection and GuideSectionItem values.
 */
package app.content2

import com.google.gson.internal.LinkedTreeMap
import com.contentful.java.cda.CDAAsset
import com.contentful.java.cda.LocalizedResource
import com.contentful.java.cda.rich.CDARichEmbeddedBlock
import org.pridara.duchinese.util.ContentfulGuide

fun LocalizedResource.androidArticleId(): String? {
    // Walks articleAndroid → en-US → sys → id. Any missing level or unexpected type gives null.
    return (rawFields()["articleAndroid"] as? HashMap<*, *>)?.get("en-US")?.let {
        (it as? LinkedTreeMap<*, *>)?.get("sys")
    }?.let {
        (it as? LinkedTreeMap<*, *>)?.get("id")
    }?.let {
        (it as? String)
    }
}

fun LocalizedResource.articleId(): String {
    // Follows the same path over the article field, but the final cast is not a safe cast, so a
    // missing link throws instead of returning null.
    return ( (rawFields()["article"] as? HashMap<*, *>)
        ?.get("en-US")?.let {
            (it as? LinkedTreeMap<*, *>)
        }?.get("sys")?.let {
            (it as? LinkedTreeMap<*, *>)
        }?.get("id")
            as String )
}

fun CDARichEmbeddedBlock.embeddedAssetId(): String? {
    // data: { "target": { "sys": { "id": ..., "linkType": "Asset" } } }

    if (this.data !is Map<*, *>) {
        // Data that is not a map cannot hold a link target.
        return null
    }

    return (this.data as? Map<*, *>)
        ?.get("target")
        ?.let { it as? Map<*, *> }
        ?.get("sys").let { it as? Map<*, *> }
        ?.let {
            // Entry links and any other link type give null; only Asset links return their id.
            if (it["linkType"] as? String != "Asset") {
                return null
            }
            return it["id"] as? String
        }
        ?: return null
}

fun LocalizedResource.description() = getField("description") as String

fun LocalizedResource.icon() = getField("icon") as CDAAsset

fun LocalizedResource.title() = getField("title") as String

fun ContentfulGuide.toGuide() =
    Guide(title, slug, description, sections?.map { section ->
        GuideSection(section.title, (section.items ?: emptyList()).map { item ->
            GuideSectionItem(item.title(), item.description(), item.icon(),
                item.articleId(),
                item.androidArticleId())
        })
    } ?: emptyList())
