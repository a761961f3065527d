package app.content2

import android.content.Context
import android.net.Uri
import android.util.Log
import org.pridara.duchinese.R
import java.util.Locale

/**
 * Maps http(s) links on allowed hosts and app-scheme links to content targets.
 */
object DeepLinkHelper {

    /**
     * Represents the parsed target from a deep link URL
     */
    sealed class DeepLinkTarget {
        data class Lesson(val documentId: String) : DeepLinkTarget()
        data class Course(val courseId: String) : DeepLinkTarget()
        data class GuideArticle(val slug: String) : DeepLinkTarget()
        data class GrammarArticle(val slug: String) : DeepLinkTarget()
    }

    /**
     * Extracts the numeric slug from a slugified URL.
     * Splits by hyphen, returns the last portion only if it contains a number.
     * Returns null if the last portion has no numbers or segments is empty.
     *
     * Example: "my-lesson-title-12345" -> "12345"
     * Example: "lesson-with-no-numbers" -> null (no digits)
     */
    private fun parseSlug(slug: String): String? {
        // split always returns at least one element. For "" the last part is "", which has no
        // digit, so the result is null.
        val lastPart = slug.split("-").lastOrNull() ?: return null
        // One digit is enough: "v2" is kept and "abc-12x" gives "12x".
        return if (lastPart.any { it.isDigit() }) lastPart else null
    }

    private fun parseLesson(pathSegments: List<String>): DeepLinkTarget? {
        if (pathSegments.isEmpty()) {
            return null
        }

        // Check if it's a course link: /lessons/courses/{slug}
        if (pathSegments.size >= 2 && pathSegments[0].lowercase() == "courses") {
            val courseId = parseSlug(pathSegments[1]) ?: return null
            return DeepLinkTarget.Course(courseId)
        }

        // Otherwise it's a lesson link: /lessons/{slug}
        val documentId = parseSlug(pathSegments[0]) ?: return null
        return DeepLinkTarget.Lesson(documentId)
    }

    private fun parseGuideArticle(pathSegments: List<String>): DeepLinkTarget? {
        if (pathSegments.isEmpty()) {
            return null
        }
        // The slug is used as is, with no digits required. Extra segments are ignored.
        return DeepLinkTarget.GuideArticle(pathSegments[0])
    }

    private fun parseGrammarArticle(pathSegments: List<String>): DeepLinkTarget? {
        if (pathSegments.isEmpty()) {
            return null
        }
        return DeepLinkTarget.GrammarArticle(pathSegments[0])
    }

    /**
     * In http paths, segment 0 is the content type, so the slug is at index 1.
     */
    private fun parseLessonAfterLang(pathSegments: List<String>): DeepLinkTarget? {
        if (pathSegments.size < 2) {
            return null
        }

        // Check if it's a course link: /lessons/courses/{slug}
        if (pathSegments.size >= 3 && pathSegments[1].lowercase() == "courses") {
            val courseId = parseSlug(pathSegments[2]) ?: return null
            return DeepLinkTarget.Course(courseId)
        }

        // Otherwise it's a lesson link: /lessons/{slug}
        val documentId = parseSlug(pathSegments[1]) ?: return null
        return DeepLinkTarget.Lesson(documentId)
    }

    private fun parseGuideArticleAfterLang(pathSegments: List<String>): DeepLinkTarget? {
        if (pathSegments.size < 2) {
            return null
        }
        return DeepLinkTarget.GuideArticle(pathSegments[1])
    }

    private fun parseGrammarArticleAfterLang(pathSegments: List<String>): DeepLinkTarget? {
        if (pathSegments.size < 2) {
            return null
        }
        return DeepLinkTarget.GrammarArticle(pathSegments[1])
    }

    private fun parseHostPath(host: String, pathSegments: List<String>): DeepLinkTarget? {
        // The app scheme accepts both hyphenated and joined names. Http paths accept only the
        // hyphenated form.
        return when (host) {
            "lessons" -> parseLesson(pathSegments)
            "guide-articles", "guidearticles" -> parseGuideArticle(pathSegments)
            "grammar-articles", "grammararticles" -> parseGrammarArticle(pathSegments)
            else -> null
        }
    }

    private fun parseHttpLink(context: Context, uri: Uri, pathSegments: List<String>): DeepLinkTarget? {
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        val contentfulHost = context.getString(R.string.contentful_deep_link_host).lowercase(Locale.ROOT)
        val contentful2Host = context.getString(R.string.contentful2_deep_link_host).lowercase(Locale.ROOT)
        // A null host is skipped by the filter below rather than matched.
        val siteHost = Uri.parse("https://app-site.example").host?.lowercase(Locale.ROOT)

        // Check if the host matches any of our allowed hosts
        val allowedHosts = listOf(contentfulHost, contentful2Host, siteHost)
        // Accepts subdomains of an allowed host, and also hosts of which an allowed host is a
        // subdomain.
        val isAllowedHost = allowedHosts.any { allowedHost ->
            allowedHost != null && hostMatches(host, allowedHost)
        }

        if (!isAllowedHost) {
            return null
        }

        if (pathSegments.isEmpty()) {
            return null
        }

        // The first path segment selects the content type
        val firstSegment = pathSegments[0].lowercase(Locale.ROOT)
        return when (firstSegment) {
            "lessons" -> parseLessonAfterLang(pathSegments)
            "guide-articles" -> parseGuideArticleAfterLang(pathSegments)
            "grammar-articles" -> parseGrammarArticleAfterLang(pathSegments)
            else -> null
        }
    }

    /**
     * Checks if a host matches a domain (exact match or subdomain), ignoring case.
     * Returns false if either host is null or empty.
     *
     * Examples:
     * - hostMatches("site.example", "site.example") -> true (exact match)
     * - hostMatches("www.site.example", "site.example") -> true (www subdomain)
     * - hostMatches("blog.site.example", "site.example") -> true (subdomain)
     * - hostMatches("site.example", "www.site.example") -> true (reverse subdomain)
     * - hostMatches("notsite.example", "site.example") -> false (no match)
     */
    fun hostMatches(host1: String?, host2: String?): Boolean {
        // Locale.ROOT keeps lowercasing independent of the device language.
        val h1 = host1?.lowercase(Locale.ROOT)
        val h2 = host2?.lowercase(Locale.ROOT)
        // Both hosts must be non-null and non-empty
        if (h1.isNullOrEmpty() || h2.isNullOrEmpty()) {
            return false
        }
        // Exact match
        if (h1 == h2) {
            return true
        }
        // Check if host1 ends with ".host2" (host1 is a subdomain of host2)
        if (h1.endsWith(".$h2")) {
            return true
        }
        // Check if host2 ends with ".host1" (host2 is a subdomain of host1)
        if (h2.endsWith(".$h1")) {
            return true
        }
        return false
    }

    /**
     * Returns the lowercased host of the URI, or null if it has none
     */
    fun normalizedHost(uri: Uri): String? {
        val host = uri.host
        // An empty host is treated like a missing one.
        if (host.isNullOrEmpty()) {
            return null
        }
        return host.lowercase(Locale.ROOT)
    }

    /**
     * Parses a Uri into a DeepLinkTarget
     * Returns null if the URI doesn't match any known deep link pattern
     */
    fun parseDeepLink(context: Context, uri: Uri): DeepLinkTarget? {
        Log.d("DeepLinkHelper", "Parsing HTTP deep link: $uri")
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        // A missing host becomes "", which matches no case in parseHostPath.
        val host = uri.host?.lowercase(Locale.ROOT) ?: ""
        val pathSegments: List<String> = uri.pathSegments

        // The incoming scheme is lowercased, but the app scheme string is compared exactly as
        // written.
        return when (scheme) {
            "http", "https" -> {
                parseHttpLink(context, uri, pathSegments)
            }
            context.getString(R.string.deep_link_scheme) -> {
                // App scheme: the host names the content type
                parseHostPath(host, pathSegments)
            }
            else -> null
        }
    }

    /**
     * Parses a URL string into a DeepLinkTarget
     * Returns null if the URL doesn't match any known deep link pattern
     */
    fun parseDeepLinkUrl(context: Context, url: String): DeepLinkTarget? {
        // Malformed strings still parse and then simply fail to match, returning null.
        return parseDeepLink(context, Uri.parse(url))
    }

    /**
     * Checks if a URL is a deep link that should be handled internally
     */
    fun isDeepLink(context: Context, url: String): Boolean {
        // Returns false for unknown schemes and hosts, and for lesson slugs without digits.
        return parseDeepLinkUrl(context, url) != null
    }
}
