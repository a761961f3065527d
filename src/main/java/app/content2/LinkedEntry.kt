package app.content2

/**
 * An entry that an article's rich text links to, keyed by its entry id: its title, its slug (which
 * may be missing) and its content type id ("guideArticle", "grammarArticle", ...), from which the
 * link's route is built.
 */
data class LinkedEntry(
    val title: String,
    val slug: String?,
    val type: String
)
