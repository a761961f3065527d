/*
 * Supplies the composable for the subpage destination. It decodes SubpageRoute from the back stack
 * entry. It then gets a FilterViewModel backed by LessonFilterSettings2 over the UserManager
 * instance, and a SubpageViewModel built from the context, the route's type and that filter model,
 * so the filter model must be created first. Both are scoped to the current
 * LocalViewModelStoreOwner, and the content throws IllegalStateException when none is provided. An
 * instance already held by that owner is reused and its factory skipped. SubpageView's back action
 * pops the tab nav controller read from tabNavControllerLocal.
 */
package app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavController
import androidx.navigation.toRoute
import app.reader.study.LessonFilterSettings2
import app.study.FilterViewModel
import app.ui.screens.SubpageView
import app.viewmodels.SubpageViewModel
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.navigation.SubpageRoute
import ui.navigation.tabNavControllerLocal

/**
 * Composable lambda for subpage navigation.
 */
internal object SubpageNavigationSingletons {

    /**
     * Subpage content: builds the filter and subpage view models for the route's type and shows the subpage.
     */
    val subpageContent: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit = { backStackEntry ->
        val subpageRoute = backStackEntry.toRoute<SubpageRoute>()

        val type = subpageRoute.type
        val context = LocalContext.current
        val navController = tabNavControllerLocal.current

        val filterViewModelOwner = LocalViewModelStoreOwner.current
            ?: throw IllegalStateException(
                "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
            )
        val filterViewModel = viewModel<FilterViewModel>(
            factory = FilterViewModel.createFactory(
                filterService = LessonFilterSettings2(UserManager.getInstance(context))
            ),
            viewModelStoreOwner = filterViewModelOwner
        )

        val subpageViewModelOwner = LocalViewModelStoreOwner.current
            ?: throw IllegalStateException(
                "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
            )

        val subpageViewModel = viewModel<SubpageViewModel>(
            factory = SubpageViewModel.createSubpageViewModelFactory(
                context,
                type,
                filterViewModel
            ),
            viewModelStoreOwner = subpageViewModelOwner
        )

        SubpageView(
            viewModel = subpageViewModel,
            onNavigateBack = { navigateBack(navController) }
        )
    }

    /**
     * Receives the controller captured when the content was composed; each recomposition builds a
     * new callback with the controller current at that time.
     */
    private fun navigateBack(navController: NavController) {
        navController.popBackStackIfPossible()
    }
}
