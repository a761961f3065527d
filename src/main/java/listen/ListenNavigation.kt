package listen

import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.toRoute
import app.content2.Logger
import app.content2.Source
import app.navigation.navigateToItem
import app.navtypes.NavTypes
import app.navigation.composableWithSlideAnimation
import app.navigation.popBackStackIfPossible
import app.navigation2.navigateToMarquee
import kotlin.reflect.typeOf
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.SerializableDocumentOpenSettings
import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.Studiable
import org.pridara.duchinese.services.media.PlaybackSpeed
import org.pridara.duchinese.ui.screens.listen.ListenRoute

/**
 * Extension functions for the ListenScreen to support navigation
 */

/**
 * Creates an ItemModel for a lesson document with the original source.
 * 
 * @param listDocument The lesson document
 * @param originalItemModel The original ItemModel
 * @param source Optional source to override the original
 * @return A properly configured ItemModel
 */
fun buildLessonItemModel(
    listDocument: ListDocument, 
    originalItemModel: ItemModel?, 
    source: Source?
): ItemModel {
    Logger.logDebug("ListenNavigation: Building ItemModel for lesson ${listDocument.identifier} with source ${source ?: originalItemModel?.source}")
    
    // Always ensure we have a valid source, defaulting to UNKNOWN if needed
    val finalSource = source
        ?: originalItemModel?.source ?: Source.UNKNOWN

    // Create a new ItemModel with the document and proper source
    val itemModel = ItemModel(
        listDocument,
        ItemModel.ItemType.SINGLE_LESSON,
        null,
        listDocument.collection,
        finalSource
    )
    
    // Copy over section and collection information if available
    itemModel.section = originalItemModel?.section
    // Section becomes null when there is no original, while parentCollectionDocuments then keeps
    // the value ItemModel gives it.
    if (originalItemModel != null) {
        itemModel.parentCollectionDocuments = originalItemModel.parentCollectionDocuments
    }
    
    return itemModel
}

/**
 * Extension function for NavGraphBuilder to register the Listen screen
 */
fun NavGraphBuilder.registerListenScreen(navController: NavController) {
    Logger.logDebug("ListenNavigation: Registering listenScreen in NavGraphBuilder")
    
    // Registering ItemModelNavType lets the ItemModel argument of ListenRoute be encoded into the
    // route and decoded from it.
    composableWithSlideAnimation<ListenRoute>(
        typeMap = mapOf(typeOf<ItemModel>() to NavTypes.itemModelType())
    ) { backStackEntry ->
        val route: ListenRoute = backStackEntry.toRoute()
        // The context is read here because the initializer lambda runs outside composition, where
        // LocalContext cannot be read.
        val context = LocalContext.current
        
        Logger.logDebug("ListenNavigation: Composing listenScreen with route=$route")
        
        // Create a ViewModel with the ItemModel from the route
        val viewModel: ListenViewModel = viewModel(
            key = route.itemModel.item.identifier, // Ensure ViewModel is recreated when needed
            factory = viewModelFactory {
                // Runs only when no ViewModel exists yet under this key; an existing one is
                // returned unchanged.
                initializer {
                    Logger.logDebug("ListenNavigation: Creating ListenViewModel")
                    ListenViewModel(context, route.itemModel)
                }
            }
        )
        
        ListenScreen(
            viewModel = viewModel,
            onBackPressed = { 
                Logger.logDebug("ListenNavigation: Back pressed, popping back stack")
                navController.popBackStackIfPossible() 
            },
            onOpenDocument = { document, source, isAutoPlaying, playbackPosition, playbackSpeed ->
                openMarqueeItem(
                    navController,
                    route,
                    document,
                    source,
                    isAutoPlaying,
                    playbackPosition,
                    playbackSpeed
                )
            },
            onBackWithStudiable = { studiable, source ->
                navigateBackWithStudiable(
                    route,
                    navController,
                    studiable,
                    source
                )
            }
        )
    }
}

/**
 * Navigate to the Listen screen with an ItemModel
 */
fun NavController.navigateToListen(itemModel: ItemModel) {
    // Each call builds a fresh route, so navigate pushes a new Listen entry onto the back stack.
    val route = ListenRoute(itemModel)
    Logger.logDebug("ListenNavigation: Navigating to Listen with itemModel=${itemModel.item}")
    this.navigate(route)
}

/**
 * Navigate to a different Marquee item from the Listen screen
 */
private fun openMarqueeItem(
    navController: NavController,
    route: ListenRoute,
    listDocument: ListDocument,
    source: Source,
    isAutoPlaying: Boolean,
    playbackPosition: Long,
    playbackSpeed: PlaybackSpeed?
) {
    // Create document open settings for auto-playback
    val documentOpenSettings = SerializableDocumentOpenSettings(
        startTime = playbackPosition,
        autoplay = isAutoPlaying,
        playbackSpeed = playbackSpeed!!
    )
    
    // Create an ItemModel for the document
    Logger.logDebug("ListenNavigation: Creating ItemModel for document ${listDocument.identifier}")
    // Documents belonging to a collection open as COLLECTION_ITEM; buildLessonItemModel always
    // uses SINGLE_LESSON instead.
    val itemModel = ItemModel(
        listDocument,
        if (listDocument.collection != null) ItemModel.ItemType.COLLECTION_ITEM else ItemModel.ItemType.SINGLE_LESSON,
        null,
        listDocument.collection,
        source
    )
    
    // Copy section from original route
    itemModel.section = route.itemModel.section
    
    // Navigate to Marquee with the ItemModel
    navController.navigateToMarquee(
        itemModel,
        false,
        documentOpenSettings,
        true
    )
}

/**
 * Navigate back to either the collection detail or another screen
 */
private fun navigateBackWithStudiable(
    route: ListenRoute,
    navController: NavController,
    itemToNavigateBackTo: Studiable,
    source: Source
) {
    Logger.logDebug("ListenNavigation: Navigating back with studiable: ${itemToNavigateBackTo.identifier}")
    
    // Returning to the very item this screen was opened for needs only a pop, so no new
    // destination is built.
    if (itemToNavigateBackTo.identifier == route.itemModel.identifier) {
        navController.popBackStackIfPossible()
        return
    }

    // Used as a value, this when must be exhaustive, so these two branches cover every Studiable.
    val itemModel = when (itemToNavigateBackTo) {
        is ListDocument -> {
            buildLessonItemModel(
                itemToNavigateBackTo,
                route.itemModel,
                source
            )
        }

        is CRCollection -> ItemModel(
            item = itemToNavigateBackTo,
            type = ItemModel.ItemType.COLLECTION,
            collectionType = itemToNavigateBackTo.type,
            source = source
        ).apply {
            // The collection keeps the section of the current route, the same as a lesson does.
            section = route.itemModel.section
        }
    }
    // The first pop always removes the Listen screen. For a COLLECTION route only that pop happens
    // and the built ItemModel goes unused. For any other route a second pop drops the screen
    // beneath before the chosen item is pushed.
    navController.popBackStackIfPossible()
    if (route.itemModel.type != ItemModel.ItemType.COLLECTION) {
        navController.popBackStackIfPossible()
        navController.navigateToItem(itemModel)
    }
}
