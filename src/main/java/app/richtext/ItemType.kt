package app.richtext

/**
 * Lists the two row kinds. It is private, so it is visible only inside this file.
 */
private enum class ItemType {
    SECTION,
    GUIDE_ITEM,
}
