package app.richtext

/**
 * Lists the two row kinds.
 */
enum class ItemType {
    SECTION,
    GUIDE_ITEM,
}
