/*
 * Picks and renders a detail screen for the item named by modelId. Lessons and ordinary collection
 * items get a LessonDetailsView backed by a LessonDetailViewModel, while collections and story
 * items get a CollectionDetailScreen. Each branch looks the item up in LessonSelection, wraps it
 * in an ItemModel and hands it to a view-model factory; if nothing is found there, the raw id goes
 * to the factory instead. Lesson-view taps go through handleAction or handlePremiumAction, which
 * either navigate or set the shared showDialog and dialogType holders, and the block after the
 * branch reads those holders to show a PremiumDialog.
 */
package app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import app.compose.PremiumDialog
import app.content.ContentFetchServiceImpl
import app.content2.Analytics
import app.cache.LessonSelection
import app.downloads.ReaderUserLessonService
import app.lesson.details.LessonDetailViewModel
import app.lesson.details.LessonDetailsView
import org.pridara.duchinese.R
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.models.json.CRCollection
import ui.screens.collection.CollectionDetailScreen
import ui.screens.collection.CollectionDetailViewModel

/**
 * Wrapper for all different ways to navigate to individual items, agnostic of collection or lesson
 */
@Composable
fun ItemNavigationView(
    modelId: String,
    itemType: ItemModel.ItemType = ItemModel.ItemType.SINGLE_LESSON,
    collectionType: CRCollection.Type? = null,
    navController: NavController,
    onNavigateBack: () -> Unit,
    onNavigateToPremium: () -> Unit
) {
    // The context is used to get the shared lesson service here and to build every fetcher and
    // factory below.
    val context = LocalContext.current
    val userLessonService = ReaderUserLessonService.getInstance(context)

    // State for showing PremiumDialog
    val showDialog = remember { mutableStateOf(false) }
    // The click handlers always set this key before they set showDialog to true, so the dialog
    // block reads the right reason. Both holders are remembered without a key, so they keep their
    // values when modelId changes.
    val dialogType = remember { mutableStateOf("Premium") }

    // Handle item type and show appropriate content
    when (itemType) {
        ItemModel.ItemType.SINGLE_LESSON -> {
            // Keyed on modelId, so a new id reads the cache again; the result is null when
            // LessonSelection holds no document for this id.
            val document = remember(modelId) { LessonSelection.getDocument(modelId) }
            val itemSource = remember(modelId) { LessonSelection.getSource() }

            // This is rebuilt on every recomposition, but the factory below is remembered, so only
            // the model from the first composition for this modelId reaches the view model.
            val model = document?.let { doc ->
                ItemModel(
                    doc,
                    ItemModel.ItemType.SINGLE_LESSON,
                    collectionType = doc.collection?.type,
                    parentCollection = doc.collection,
                    source = itemSource
                )
            }

            // Memoize the factory to avoid recreating it on every recomposition
            val factory = remember(modelId) {
                // Subscription status is read once per modelId here and frozen into the factory.
                val isSubscribed = UserManager.isSubscribed(context)
                val fetcher = document?.let {
                    ContentFetchServiceImpl(context)
                } ?: ContentFetchServiceImpl(
                    context
                )
                // documentId is set only when document is null, so the view model gets either a
                // cached document or an id to resolve, never both. For example, a cached lesson
                // passes document with documentId null; an uncached one passes document null with
                // documentId equal to modelId.
                LessonDetailViewModelFactory(
                    document = document,
                    documentId = if (document != null) null else modelId,
                    userLessonService = userLessonService,
                    contentFetchService = fetcher,
                    showParentCollection = true,
                    showBookmarkAndDownload = true,
                    isSubscribed = isSubscribed,
                    initialItemModel = model,
                    context = context
                )
            }

            // Keying by modelId gives each item its own instance within the same owner, so a view
            // model built for one id is never reused for another.
            val viewModel: LessonDetailViewModel =
                viewModel(key = modelId, factory = factory)

            // In this branch, taps go to handleAction, which opens documents without checking the
            // lock.
            LessonDetailsView(
                viewModel = viewModel,
                onBackClick = onNavigateBack,
                onContentClick = { action -> handleAction(viewModel, context, navController, showDialog, dialogType, action) }
            )
        }

        // model is null when LessonSelection has no collection for this id; the factory still
        // receives modelId.
        ItemModel.ItemType.COLLECTION -> {
            val itemSource = remember(modelId) { LessonSelection.getSource() }
            val model = remember(modelId) {
                val collection = LessonSelection.getCollection(modelId)
                collection?.let {
                    ItemModel(
                        it,
                        ItemModel.ItemType.COLLECTION,
                        collectionType = it.type,
                        source = itemSource
                    )
                }
            }

            // This factory is built on every recomposition. viewModel() uses it only when no
            // CollectionDetailViewModel exists yet in the current owner, because no key is passed.
            val factory = CollectionDetailViewModel.Factory(
                userLessonService,
                model,
                ContentFetchServiceImpl(context),
                modelId,
                context
            )

            val viewModel: CollectionDetailViewModel = viewModel(factory = factory)

            CollectionDetailScreen(viewModel)
        }

        ItemModel.ItemType.COLLECTION_ITEM -> {
            // Story items open their parent collection instead of a lesson screen.
            if (CRCollection.Type.STORY == collectionType) {
                // Stories are shown as their parent collection
                val itemSource = remember(modelId) { LessonSelection.getSource() }
                val document = remember(modelId) { LessonSelection.getDocument(modelId) }

                // model is null when the document is not cached or has no collection.
                val model = document?.collection?.let {
                    ItemModel(
                        it,
                        ItemModel.ItemType.COLLECTION,
                        collectionType = it.type,
                        source = itemSource
                    )
                }

                // The id falls back to modelId. A cached story whose collection has identifier X
                // opens X; if the document or its collection is missing, the story's own id is
                // passed.
                val factory = CollectionDetailViewModel.Factory(
                    userLessonService,
                    model,
                    ContentFetchServiceImpl(context),
                    document?.collection?.identifier ?: modelId,
                    context
                )

                val viewModel: CollectionDetailViewModel = viewModel(factory = factory)

                CollectionDetailScreen(viewModel)
            } else {
                // This matches the single-lesson branch except that the item type is
                // COLLECTION_ITEM and taps go through handlePremiumAction.
                val document = remember(modelId) { LessonSelection.getDocument(modelId) }
                val itemSource = remember(modelId) { LessonSelection.getSource() }

                val model = document?.let { doc ->
                    ItemModel(
                        doc,
                        ItemModel.ItemType.COLLECTION_ITEM,
                        collectionType = doc.collection?.type,
                        parentCollection = doc.collection,
                        source = itemSource
                    )
                }

                // Memoize the factory to avoid recreating it on every recomposition
                val factory = remember(modelId) {
                    val isSubscribed = UserManager.isSubscribed(context)
                    val fetcher = document?.let {
                        ContentFetchServiceImpl(context)
                    } ?: ContentFetchServiceImpl(
                        context
                    )
                    LessonDetailViewModelFactory(
                        document = document,
                        documentId = if (document != null) null else modelId,
                        userLessonService = userLessonService,
                        contentFetchService = fetcher,
                        showParentCollection = true,
                        showBookmarkAndDownload = true,
                        isSubscribed = isSubscribed,
                        initialItemModel = model,
                        context = context
                    )
                }

                val viewModel: LessonDetailViewModel =
                    viewModel(key = modelId, factory = factory)

                // Unlike handleAction, this handler gets onNavigateToPremium so it can send locked
                // documents to the premium screen.
                LessonDetailsView(
                    viewModel = viewModel,
                    onBackClick = onNavigateBack,
                    onContentClick = { action -> handlePremiumAction(viewModel, context, onNavigateToPremium, navController, showDialog, dialogType, action) }
                )
            }
        }
    }

    // Show PremiumDialog when needed
    if (showDialog.value) {
        // Each dialog key maps to a title string, a message id and an analytics category.
        // "Download" reuses the listening text, and any unknown key falls back to the same values
        // as "LockedLesson".
        val (textRes, iconRes, category) = when (dialogType.currentDialog()) {
            "Audiobook" -> Triple(R.string.premium_dialog_listening_text, 2131952130, Analytics.PremiumInfoCategory.LISTEN)
            "Download" -> Triple(R.string.premium_dialog_listening_text, 2131952127, Analytics.PremiumInfoCategory.DOWNLOAD)
            "LockedLesson" -> Triple(R.string.premium_dialog_reading_text, 2131952129, Analytics.PremiumInfoCategory.PREMIUM_LESSON)
            else -> Triple(R.string.premium_dialog_reading_text, 2131952129, Analytics.PremiumInfoCategory.PREMIUM_LESSON)
        }
        // The dialog gets the showDialog holder itself, not its current value.
        PremiumDialog(
            show = showDialog,
            title = stringResource(textRes),
            messageId = iconRes,
            category = category
        )
    }
}

/**
 * These two accessors read and write the dialog key for the dialog block and both handlers.
 */
private fun MutableState<String>.currentDialog(): String = value

private fun MutableState<String>.setDialogType(value: String) { this.value = value }

/**
 * Handles taps from the collection-item lesson view. It checks the lock and subscription before
 * opening a document, and it also sets the dialog state.
 */
private fun handlePremiumAction(
    lessonViewModel: LessonDetailViewModel,
    context: android.content.Context,
    onNavigateToPremium: () -> Unit,
    navController: NavController,
    showDialog: MutableState<Boolean>,
    dialogType: MutableState<String>,
    action: app.lesson.details.ContentType
) {
    // If the view model's state holds no document yet, this returns at once for every action,
    // including the two dialog actions, so those taps do nothing.
    val document = lessonViewModel.state.value.document ?: return

    when (action) {
        app.lesson.details.ContentType.Document -> {
            // Subscription is read again at tap time, so a locked document opens for a user who
            // subscribed after the factory was built.
            if (document.isLocked && !UserManager.isSubscribed(context)) {
                onNavigateToPremium()
            } else {
                lessonViewModel.openReadingList(context, navController, UserManager.isSubscribed(context))
            }
        }
        app.lesson.details.ContentType.Audiobook -> {
            lessonViewModel.openLesson(context, navController)
        }
        app.lesson.details.ContentType.Collection -> {
            lessonViewModel.openParentCollection(navController)
        }
        app.lesson.details.ContentType.PartnerBanner -> {
            // The author page opens only for a non-null, non-empty author. The tap is logged
            // before the view intent starts.
            document.author?.let { author ->
                if (author.isNotEmpty()) {
                    val authorPageUrl = app.content2.AuthorImageUrls.authorPageUrl(author)
                    app.content2.Analytics.logTapAuthorBanner(author)
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(authorPageUrl))
                    context.startActivity(intent)
                }
            }
        }
        app.lesson.details.ContentType.PremiumDialog -> {
            // The key is written before the flag so the dialog block never sees the flag with an
            // old key.
            dialogType.setDialogType("LockedLesson")
            showDialog.value = true // Show premium dialog for locked lessons
        }
        app.lesson.details.ContentType.PremiumDownloadDialog -> {
            // Download taps use the "Download" key, which selects the listening text and the
            // DOWNLOAD category.
            dialogType.setDialogType("Download")
            showDialog.value = true // Show premium dialog for downloads
        }
    }
}

/**
 * Handles taps from lesson views outside collections. It skips the lock check, and unlike
 * handlePremiumAction it does not require a loaded document before acting.
 */
private fun handleAction(
    lessonViewModel: LessonDetailViewModel,
    context: android.content.Context,
    navController: NavController,
    showDialog: MutableState<Boolean>,
    dialogType: MutableState<String>,
    action: app.lesson.details.ContentType
) {
    when (action) {
        app.lesson.details.ContentType.Document -> {
            // Subscription status is passed through to openReadingList instead of being checked
            // here.
            lessonViewModel.openReadingList(context, navController, UserManager.isSubscribed(context))
        }
        app.lesson.details.ContentType.Audiobook -> {
            lessonViewModel.openLesson(context, navController)
        }
        app.lesson.details.ContentType.Collection -> {
            lessonViewModel.openParentCollection(navController)
        }
        app.lesson.details.ContentType.PartnerBanner -> {
            // The document may be null here; the safe call then skips the banner.
            val document = lessonViewModel.state.value.document
            document?.author?.let { author ->
                if (author.isNotEmpty()) {
                    val authorPageUrl = app.content2.AuthorImageUrls.authorPageUrl(author)
                    app.content2.Analytics.logTapAuthorBanner(author)
                    val intent = android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(authorPageUrl))
                    context.startActivity(intent)
                }
            }
        }
        app.lesson.details.ContentType.PremiumDialog -> {
            // The key is written before the flag, as in handlePremiumAction.
            dialogType.setDialogType("LockedLesson")
            showDialog.value = true // Show premium dialog for locked lessons
        }
        app.lesson.details.ContentType.PremiumDownloadDialog -> {
            // This selects the same dialog content as the download case in handlePremiumAction.
            dialogType.setDialogType("Download")
            showDialog.value = true // Show premium dialog for downloads
        }
    }
}
