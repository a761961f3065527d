/*
 * Serializable navigation destination holding a lesson item, its search terms and a flag for
 * showing the parent collection; equals and hashCode are written out so routes with equal terms in
 * the same order match.
 */
package org.pridara.duchinese.ui.navigation

import kotlinx.serialization.Serializable
import org.pridara.duchinese.models.ItemModel

@Serializable
data class LessonDetailRoute(
    val item: ItemModel,
    val searchTerms: Array<String>,
    val showParentCollection: Boolean,
) {
    // Arrays are compared by content rather than by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as LessonDetailRoute

        if (showParentCollection != other.showParentCollection) return false
        if (item != other.item) return false
        if (!searchTerms.contentEquals(other.searchTerms)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = showParentCollection.hashCode()
        result = 31 * result + item.hashCode()
        // Content hash keeps equal routes hashing alike, consistent with the contentEquals check
        // in equals.
        result = 31 * result + searchTerms.contentHashCode()
        return result
    }
}
