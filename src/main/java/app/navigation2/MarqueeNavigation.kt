/*
 * Registers the marquee destination in a navigation graph and provides a helper that navigates to
 * it. The registered composable decodes its route, builds a view model from the route's fields and
 * renders the screen. When the user picks the next lesson, the screen builds a new item model and
 * new open settings. It then pops the current entry where possible and navigates to a new marquee
 * route with them.
 */
package app.navigation2

import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.toRoute
import app.content2.Source
import app.navigation.composableWithSlideAnimation
import app.navigation.popBackStackIfPossible
import app.navtypes.NavTypes
import kotlin.reflect.typeOf
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.SerializableDocumentOpenSettings
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.ui.screens.marquee.MarqueeRoute

/**
 * ItemModel and SerializableDocumentOpenSettings are custom route argument types. They need these
 * NavType mappings so they can be written into, and read back from, the entry's arguments.
 */
fun NavGraphBuilder.marqueeScreen(
    navController: NavController,
    onGotoHome: () -> Unit,
) = composableWithSlideAnimation<MarqueeRoute>(
    typeMap = mapOf(
        typeOf<ItemModel>() to NavTypes.itemModelType(),
        typeOf<SerializableDocumentOpenSettings>() to NavTypes.settingsType(),
    )
) { backStackEntry ->
    val route = backStackEntry.toRoute<MarqueeRoute>()
    val itemModel = route.itemModel
    val skipReplaceParent = route.skipReplaceParent
    val openSettings = route.openSettings
    // A route without open settings gives the view model null initial settings.
    val documentOpenSettings = openSettings?.toDocumentOpenSettings()
    val fromListen = route.fromListen

    val context = LocalContext.current

    // The factory lambda runs only when this back stack entry has no view model yet. Later
    // recompositions keep the instance built from the first route values.
    val marqueeViewModel = viewModel {
        MarqueeViewModel(
            itemModel = itemModel,
            skipReplaceParent = skipReplaceParent,
            initialOpenSettings = documentOpenSettings,
            fromListen = fromListen,
            context = context,
        )
    }

    // The next-lesson callback opens the lesson at start time 0 with autoplay off and keeps only
    // the playback speed. It reuses this route's skipReplaceParent and fromListen flags.
    MarqueeScreen(
        marqueeViewModel = marqueeViewModel,
        onBack = { navController.popBackStackIfPossible() },
        onGotoHome = onGotoHome,
        onNextLesson = { id, title, level, crdUrl, crdFp, audioUrl, audioFp, playbackSpeed ->
            val document = ListDocument(
                identifier = id,
                title = title,
                level = level,
                crdUrl = crdUrl,
                crdFingerprint = crdFp,
                audioUrl = audioUrl,
                audioFingerprint = audioFp,
            )
            val item = ItemModel(
                item = document,
                type = ItemModel.ItemType.SINGLE_LESSON,
                collectionType = null,
                parentCollection = (itemModel.item as? ListDocument)?.collection,
                source = Source.NEXT_LESSON,
            ).apply {
                // The parent collection is copied only when the current item is a ListDocument;
                // otherwise it is null. The parent collection documents are assigned after
                // construction, so the next lesson shares the current item's list.
                parentCollectionDocuments = itemModel.parentCollectionDocuments
            }
            val documentOpenSettings = SerializableDocumentOpenSettings(
                startTime = 0L,
                autoplay = false,
                playbackSpeed = playbackSpeed,
            )
            navController.popBackStackIfPossible()
            navController.navigateToMarquee(
                itemModel = item,
                skipReplaceParent = skipReplaceParent,
                openSettings = documentOpenSettings,
                fromListen = fromListen
            )
        },
    )
}

/**
 * skipReplaceParent and fromListen default to false, while openSettings has no default and must
 * always be passed.
 */
fun NavController.navigateToMarquee(
    itemModel: ItemModel,
    skipReplaceParent: Boolean = false,
    openSettings: SerializableDocumentOpenSettings,
    fromListen: Boolean = false,
) {
    // Navigating with the route object serializes its fields through the type map registered in
    // marqueeScreen.
    navigate(MarqueeRoute(itemModel, skipReplaceParent, openSettings, fromListen))
}
