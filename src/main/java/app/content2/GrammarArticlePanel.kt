/*
 * Pairs a grammar panel's title with its type, kept as a plain string.
 */
package app.content2

data class GrammarArticlePanel(
    val title: String,
    val type: String
)
