/*
 * Records the item in LessonSelection, then navigates to an ItemRoute made from the item's
 * identifier, type and collection type.
 */
package app.navigation

import androidx.navigation.NavController
import app.cache.LessonSelection
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.ui.navigation.ItemRoute

fun NavController.navigateToItem(itemModel: ItemModel) {
    // Remember the selected item
    LessonSelection.select(itemModel)

    // Only these three fields travel in the route; the whole ItemModel is not passed.
    navigate(
        ItemRoute(
            itemModelId = itemModel.identifier,
            type = itemModel.type,
            collectionType = itemModel.collectionType,
        ),
    )
}
