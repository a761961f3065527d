package app.navigation

import androidx.navigation.NavController
import app.cache.LessonSelection
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.ui.navigation.LessonDetailRoute

/**
 * Extension function for easy navigation to lesson detail
 */
fun NavController.navigateToLessonDetail(itemModel: ItemModel, searchTerms: Array<String>, showParentCollection: Boolean) {
    // Store the ItemModel in LessonSelection
    LessonSelection.select(itemModel)

    // The selection is recorded before navigate is called.
    this.navigate(LessonDetailRoute(itemModel, searchTerms, showParentCollection))
}
