package app.navigation

import androidx.compose.runtime.remember
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.navDeepLink
import androidx.navigation.toRoute
import app.content2.Source
import app.navtypes.NavTypes
import kotlin.reflect.typeOf

fun NavGraphBuilder.collectionDeepLinkNavigation(navController: NavController) {
    // The third deep-link pattern takes its host from string resources rather than a fixed value.
    val host = navController.context.getString(app.R.string.deep_link_host)
    // Deep link handling with custom schemes
    val deepLinks = listOf(
        navDeepLink { uriPattern = "readerapp://lessons/courses/{collectionId}" },
        navDeepLink { uriPattern = "https://reader.example/lessons/courses/{collectionId}" },
        navDeepLink { uriPattern = "https://${host}/lessons/courses/{collectionId}" },
        navDeepLink { uriPattern = "lessonapp://lessons/courses/{collectionId}" }
    )

    // A URI matching any of these patterns opens this destination, with collectionId taken
    // from the path. Source needs a custom nav type.
    composableWithSlideAnimation<CollectionDeepLinkRoute>(
        deepLinks = deepLinks,
        typeMap = mapOf(typeOf<Source>() to NavTypes.sourceType())
    ) { backStackEntry ->
        val route = backStackEntry.toRoute<CollectionDeepLinkRoute>()
        // The navController's context is also used to finish the activity on back, so it is
        // captured here.
        val context = navController.context
        val collectionId = route.collectionId

        // Get the user lesson service
        val userLessonService = app.downloads.ReaderUserLessonService.getInstance(context)

        // Course id is the part of the collection id before the first "-"
        val courseId = collectionId.split("-").firstOrNull() ?: collectionId
        // Factory is remembered so it is created only once
        val viewModelFactory = remember {
            // courseId is the text before the first "-". For example, "abc-12" gives "abc", and an
            // id without "-" is used whole.
            ui.screens.collection.CollectionDetailViewModel.Factory(
                userLessonService = userLessonService,
                contentFetchService = app.content.ContentFetchServiceImpl(context),
                courseId = courseId,
                context = context
            )
        }

        val current = androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner.current
        // Throws IllegalStateException rather than building a view model with no owner to scope
        // it.
        val viewModelStoreOwner = current ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

        val viewModel: ui.screens.collection.CollectionDetailViewModel = androidx.lifecycle.viewmodel.compose.viewModel(
            viewModelStoreOwner = viewModelStoreOwner,
            factory = viewModelFactory,
            extras = if (viewModelStoreOwner is androidx.lifecycle.HasDefaultViewModelProviderFactory) {
                viewModelStoreOwner.defaultViewModelCreationExtras
            } else {
                androidx.lifecycle.viewmodel.CreationExtras.Empty
            }
        )

        // Go back, or finish the activity when there is nothing to pop
        val onBack: () -> Unit = remember(navController, context) {
            { if (!navController.popBackStackIfPossible()) {
                (context as? android.app.Activity)?.finish()
            } }
        }

        // When nothing is popped, back finishes the hosting activity. If the context is not an
        // Activity, back then does nothing.
        ui.screens.collection.CollectionDetailScreen(
            viewModel = viewModel,
            onBack = onBack
        )
    }
}

/**
 * Extension function for easy navigation to collection deep link
 */
fun NavController.navigateToCollection(
    collectionId: String,
    source: Source
) {
    this.navigate(
        route = CollectionDeepLinkRoute(collectionId, source)
    )
}
