/*
 * Registers the lesson detail destination: it decodes a LessonDetailRoute, whose ItemModel travels
 * through a custom nav type. It refills the item's parent-collection documents from SessionStore
 * when they are missing, then builds a LessonDetailViewModel through a remembered factory, scoped
 * to the current ViewModelStoreOwner. LessonDetailsView renders the model and reports taps as
 * ContentType values. The onOpenContent lambda routes each of those to view-model navigation, an
 * external author page or a premium dialog. The dialog is driven by two remembered states, a
 * visibility flag and a type string, which are set together before it shows.
 */
package app.navigation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.toRoute
import app.cache.LessonSelection
import app.compose.PremiumDialog
import app.content.ContentFetchServiceImpl
import app.content2.Analytics
import app.downloads.DownloadManager
import app.lesson.details.ContentType
import app.lesson.details.LessonDetailViewModel
import app.lesson.details.LessonDetailsView
import app.navtypes.NavTypes
import app.study.asListDocument
import kotlin.reflect.typeOf
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.ui.navigation.LessonDetailRoute

/**
 * userLessonService goes straight into the view-model factory, while navController is captured by
 * the back and content callbacks.
 */
fun NavGraphBuilder.lessonDetailNavigation(
    navController: NavController,
    userLessonService: DownloadManager
) {
    // ItemModel has no built-in nav type, so this mapping supplies NavTypes.itemModelType() to
    // encode and decode the route's item property.
    composableWithSlideAnimation<LessonDetailRoute>(
        typeMap = mapOf(typeOf<ItemModel>() to NavTypes.itemModelType())
    ) { backStackEntry ->
        val route = backStackEntry.toRoute<LessonDetailRoute>()
        val itemModel = route.item
        // Both values come from the decoded route; showParentCollection is forwarded unchanged to
        // the factory.
        val showParentCollection = route.showParentCollection
        val context = LocalContext.current

        // Recover parentCollectionDocuments from SessionStore when they are missing
        if (itemModel.parentCollection != null && itemModel.parentCollectionDocuments.isEmpty()) {
            // The stored value is cast unchecked to a nullable list, and an absent or empty entry
            // leaves the item unchanged. When this succeeds, the factory later finds the list
            // non-empty and skips its own recovery.
            val sessionStore = org.pridara.duchinese.services.storage.SessionStore.getInstance(context)
            @Suppress("UNCHECKED_CAST")
            val documents = sessionStore.load(org.pridara.duchinese.services.storage.SessionStore.Entry.ParentCollectionDocuments) as List<org.pridara.duchinese.models.json.ListDocument>?
            if (documents != null && documents.isNotEmpty()) {
                // Wrapping in a new ArrayList gives the item its own list instead of the stored
                // one.
                itemModel.parentCollectionDocuments = ArrayList(documents)
            }
        }

        // State for premium paywall dialog
        val showDialogState = remember { mutableStateOf(false) }
        // showDialog delegates to the same MutableState object that is handed to PremiumDialog, so
        // writes through either one reach the same state.
        var showDialog by showDialogState
        val dialogType = remember { mutableStateOf("LockedLesson") } // "LockedLesson" or "Download"

        // The same converted document feeds both the factory and the author-banner branch below.
        val listDocument = itemModel.item.asListDocument()

        // Factory is remembered so it is created only once
        val lessonDetailVmFactory = remember {
            // remember has no keys, so this factory keeps the subscription flag and context from
            // the first composition. The view model itself is cached by the store owner, so the
            // factory only matters when no instance exists yet.
            LessonDetailViewModelFactory(
                document = listDocument,
                userLessonService = userLessonService,
                contentFetchService = ContentFetchServiceImpl(context),
                showParentCollection = showParentCollection,
                showBookmarkAndDownload = true,
                isSubscribed = UserManager.isSubscribed(context),
                initialItemModel = itemModel,
                searchTerms = route.searchTerms,
                context = context
            )
        }

        // ViewModelStoreOwner from the composition local
        val current = androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner.current
        // error throws IllegalStateException, so this destination needs a ViewModelStoreOwner in
        // composition, which NavHost supplies per back-stack entry.
        val viewModelStoreOwner = current ?: error("No ViewModelStoreOwner was provided via LocalViewModelStoreOwner")

        // Create the ViewModel with the factory
        val localViewModel: LessonDetailViewModel = androidx.lifecycle.viewmodel.compose.viewModel(
            viewModelStoreOwner = viewModelStoreOwner,
            factory = lessonDetailVmFactory,
            extras = if (viewModelStoreOwner is androidx.lifecycle.HasDefaultViewModelProviderFactory) {
                // The owner's default creation extras are forwarded when it offers them; otherwise
                // an empty set is used.
                viewModelStoreOwner.defaultViewModelCreationExtras
            } else {
                androidx.lifecycle.viewmodel.CreationExtras.Empty
            }
        )

        // Keyed only on navController, so LessonDetailsView gets a stable callback until the
        // controller changes.
        val onBack: () -> Unit = remember(navController) {
            { navController.popBackStackIfPossible() }
        }

        // The keys list every captured value except the two dialog states, which are remembered
        // objects that stay the same across recompositions.
        val onOpenContent: (ContentType) -> Unit = remember(localViewModel, context, navController, listDocument) {
            { type: ContentType ->
                when (type) {
                    ContentType.Document -> {
                        // The subscription state is read again at tap time, not taken from the
                        // value the factory captured.
                        localViewModel.openReadingList(context, navController, UserManager.isSubscribed(context))
                    }
                    ContentType.Audiobook -> {
                        localViewModel.openLesson(context, navController)
                    }
                    ContentType.Collection -> {
                        localViewModel.openParentCollection(navController)
                    }
                    ContentType.PartnerBanner -> {
                        // Open the author's page
                        listDocument?.author?.let { author ->
                            if (author.isNotEmpty()) {
                                // Authors that are null or empty are skipped. For the others, the
                                // page URL is built, the tap is logged, and an ACTION_VIEW intent
                                // opens the URL.
                                val authorPageUrl = app.content2.AuthorImageUrls
                                    .authorPageUrl(author)
                                app.content2.Analytics.logTapAuthorBanner(author)
                                val intent = android.content.Intent(
                                    android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse(authorPageUrl)
                                )
                                context.startActivity(intent)
                            }
                        }
                    }
                    ContentType.PremiumDialog -> {
                        // The type and the flag are set together; the display branch reads the
                        // type only once showDialog is true.
                        dialogType.value = "LockedLesson"
                        showDialog = true
                    }
                    ContentType.PremiumDownloadDialog -> {
                        // This variant selects the download texts and the DOWNLOAD analytics
                        // category.
                        dialogType.value = "Download"
                        showDialog = true
                    }
                }
            }
        }

        LessonDetailsView(
            viewModel = localViewModel,
            onBackClick = onBack,
            onContentClick = onOpenContent
        )

        // The dialog is composed only while the flag is true, so its strings are resolved only
        // then.
        if (showDialog) {
            // Only "Download" is tested here. Any other value, including the initial
            // "LockedLesson", falls to the premium-lesson headline and the PREMIUM_LESSON
            // category.
            val (headline, action, premiumCategory) = if (dialogType.value == "Download") {
                Triple(
                    stringResource(app.R.string.learn_more_available_with_premium),
                    app.R.string.dialog_continue_who_premium,
                    Analytics.PremiumInfoCategory.DOWNLOAD
                )
            } else {
                Triple(
                    stringResource(app.R.string.new_later),
                    app.R.string.dialog_continue_with_premium,
                    Analytics.PremiumInfoCategory.PREMIUM_LESSON
                )
            }

            // title is an already resolved string while messageId is a resource id; the state
            // object itself is passed rather than its value.
            PremiumDialog(
                show = showDialogState,
                title = headline,
                messageId = action,
                category = premiumCategory
            )
        }
    }
}
