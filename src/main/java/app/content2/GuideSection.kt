package app.content2

/**
 * One section of a guide: its title (sections may have none) and its items in the order given.
 */
data class GuideSection(
    val title: String?,
    val items: List<GuideSectionItem>
)
