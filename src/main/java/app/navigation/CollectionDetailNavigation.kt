/*
 * Registers the item screen on a navigation graph with slide transitions. The typed ItemRoute is
 * decoded from the back stack entry, and its id, type and collection type are passed to
 * ItemNavigationView. Back and premium actions are wired to the controller.
 */
package app.navigation

import android.content.Intent
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.toRoute
import app.cache.LessonSelection
import app.navtypes.NavTypes
import kotlin.reflect.typeOf
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.ui.navigation.ItemRoute
import org.pridara.duchinese.ui.views.subscription.SubscriptionActivity

fun NavGraphBuilder.itemNavigation(navController: NavController) {
    // The type map supplies a custom NavType so ItemModel route arguments can be encoded; the
    // empty list declares no deep links for this screen.
    composableWithSlideAnimation<ItemRoute>(
        typeMap = mapOf(
            typeOf<ItemModel>() to NavTypes.itemModelType(),
        ),
        deepLinks = listOf(),
        enterTransition = EnterSlideStartTransition,
        exitTransition = ExitSlideStartTransition,
        popEnterTransition = EnterSlideEndTransition,
        popExitTransition = ExitSlideEndTransition,
    ) { backStackEntry ->
        val route = backStackEntry.toRoute<ItemRoute>()
        val itemModelId = route.itemModelId
        val type = route.type
        val collectionType = route.collectionType

        // Premium starts SubscriptionActivity as a separate activity from the controller's
        // context, outside this navigation graph.
        ItemNavigationView(
            modelId = itemModelId,
            collectionType = collectionType,
            itemType = type,
            navController = navController,
            onNavigateBack = { navController.popBackStackIfPossible() },
            onNavigateToPremium = {
                val context = navController.context
                context.startActivity(
                    Intent(context, SubscriptionActivity::class.java),
                )
            },
        )
    }
}
