/*
 * Holds a guide's title, slug, optional description and its ordered sections.
 */
package app.content2

data class Guide(
    val title: String,
    val slug: String,
    val description: String?,
    val sections: List<GuideSection>
)
