package app.richtext

import android.net.Uri
import androidx.core.net.toUri
import app.content2.LinkedEntry
import com.contentful.java.cda.CDAEntry
import com.contentful.java.cda.rich.CDARichEmbeddedInline
import com.contentful.java.cda.rich.CDARichHyperLink
import com.google.gson.internal.LinkedTreeMap

fun CDARichHyperLink.resolveUri(linkedEntries: Map<String, LinkedEntry>): Uri? {
    val data = this.data

    return when (data) {
        is LinkedTreeMap<*, *> -> {
            when {
                // "uri" is checked before "target", so a map holding both resolves to the uri.
                data.containsKey("uri") -> {
                    val uriString = (data["uri"] as? String) ?: return null
                    uriString.toUri()
                }
                data.containsKey("target") -> {
                    val target = data["target"] as? Map<*, *> ?: return null
                    val sys = target["sys"] as? Map<*, *> ?: return null
                    val id = sys["id"] as? String ?: return null

                    // An id absent from linkedEntries yields null rather than a guessed route.
                    val linkedEntry = linkedEntries[id] ?: return null

                    "duchinese://${routeSegment(linkedEntry.type)}/${linkedEntry.slug}".toUri()
                }
                else -> null
            }
        }
        is String -> data.toUri()
        is CDAEntry -> "duchinese://guideArticles/${data.getField("slug") as String?}".toUri()
        else -> null
    }
}

/**
 * Does the same target lookup as resolveUri, but returns an empty string instead of null on every
 * failure path.
 */
fun CDARichEmbeddedInline.resolveEntryLink(linkedEntries: Map<String, LinkedEntry>): String {
    val data = this.data

    return when (data) {
        is LinkedTreeMap<*, *> -> {
            when {
                data.containsKey("target") -> {
                    val target = data["target"] as? Map<*, *> ?: return ""
                    val sys = target["sys"] as? Map<*, *> ?: return ""
                    val id = sys["id"] as? String ?: return ""

                    val linkedEntry = linkedEntries[id] ?: return ""

                    "duchinese://${routeSegmentName(linkedEntry.type)}/${linkedEntry.slug}"
                }
                else -> ""
            }
        }
        else -> ""
    }
}

private fun routeSegment(contentType: String): String = when (contentType) {
    "guideArticle" -> "guideArticles"
    "grammarArticle" -> "grammarArticles"
    else -> ""
}

private fun routeSegmentName(contentType: String): String = when (contentType) {
    "guideArticle" -> "guideArticles"
    "grammarArticle" -> "grammarArticles"
    else -> ""
}
