/*
 * Renders a collection's detail screen from the view model's state flow. It shows a spinner, an
 * error view with a back button, or a list holding the collection header and its lessons. Most
 * user actions go straight to the view model. When a non-subscriber downloads, or marks a locked
 * lesson as read, the screen instead records the blocked action in pendingAction and raises
 * showPremium, and the premium dialog at the end takes its wording and analytics category from
 * that action. Opening a lesson leaves the subscription check to the view model, which asks for
 * the same dialog through a callback.
 */
package ui.screens.collection

import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import app.compose.TopBar
import app.compose.PremiumDialog
import app.compose.primaryButton
import app.dictionary.views.AppTheme
import app.lesson.details.loadingSpinner
import app.navigation.popBackStackIfPossible
import app.content2.Analytics
import org.pridara.duchinese.R
import org.pridara.duchinese.models.UserManager
import ui.navigation.rootNavControllerLocal

/**
 * Only chooses the premium dialog's title, message and category. Lesson and MarkAsRead currently
 * map to identical texts and the same category.
 */
private enum class PendingAction { Lesson, Download, MarkAsRead }

@Composable
fun CollectionDetailScreen(
    viewModel: CollectionDetailViewModel,
    onBack: (() -> Unit)? = null
) {
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val navController = rootNavControllerLocal.current
    // Both flags use remember, not rememberSaveable, so they survive recomposition but are reset
    // when the composable leaves the composition. That includes a configuration change, so an open
    // premium dialog closes then.
    val showPremium = remember { mutableStateOf(false) }
    // Starts as Lesson. It is always overwritten just before showPremium is set to true, so the
    // starting value only matters if the flag were raised elsewhere.
    val pendingAction = remember { mutableStateOf(PendingAction.Lesson) }
    // A caller-supplied onBack takes priority. Otherwise back pops the root navigation stack when
    // possible. The top bar and the error view's button share this one action.
    val backAction: () -> Unit = onBack ?: { navController.popBackStackIfPossible() }

    // Keyed on the identifier, so the view is logged once per collection rather than on every
    // recomposition. A new identifier logs again. The source is read when the effect starts.
    uiState.collection?.let { collection ->
        LaunchedEffect(collection.identifier) {
            Analytics.logViewCourse(collection.identifier, uiState.source)
        }
    }

    // Offers to open the device storage settings
    if (uiState.updatesSuppressed) {
        // Confirm, cancel and dismissal all call resumeDownloadUpdates, so the dialog disappears
        // only when the state clears updatesSuppressed. Confirm also opens the system internal
        // storage settings screen.
        AlertDialog(
            onDismissRequest = { viewModel.resumeDownloadUpdates() },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.resumeDownloadUpdates()
                        context.startActivity(Intent(Settings.ACTION_INTERNAL_STORAGE_SETTINGS))
                    }
                ) {
                    Text(stringResource(id = R.string.open_settings))
                }
            },
            dismissButton = {
                TextButton(onClick = { viewModel.resumeDownloadUpdates() }) {
                    Text(stringResource(id = R.string.cancel))
                }
            },
            title = { Text(stringResource(id = R.string.storage_full_title)) },
            text = { Text(stringResource(id = R.string.storage_full_message)) },
            containerColor = AppTheme.colors.background,
            titleContentColor = AppTheme.colors.onBackground,
            textContentColor = AppTheme.colors.onBackground
        )
    }

    Scaffold(
        topBar = {
            TopBar(
                title = uiState.title,
                back = backAction
            )
        },
        content = { padding ->
            Box(
                modifier = Modifier
                    .background(AppTheme.colors.background)
                    .fillMaxSize()
                    .padding(padding)
            ) {
                // The spinner replaces content only on a first load with no collection yet. A
                // reload while a collection is present keeps the list visible. Because this test
                // comes first, an error raised during that first load stays hidden until loading
                // ends or a collection arrives.
                if (uiState.isLoadingCollection && uiState.collection == null) {
                    loadingSpinner(Modifier.align(Alignment.Center))
                } else if (uiState.errorMessage != null) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The state's error message is displayed as it is, centred, above a button
                        // that runs the same back action as the top bar.
                        Text(
                            text = uiState.errorMessage ?: "error_loading_course",
                            color = AppTheme.colors.onBackground,
                            textAlign = TextAlign.Center,
                            style = AppTheme.typography.body
                        )
                        Spacer(Modifier.height(16.dp))
                        primaryButton(
                            text = "Go back",
                            onClick = backAction
                        )
                    }
                } else {
                    // If no collection is present and there is neither loading nor an error, this
                    // list has no items and the area stays blank below the top bar.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        uiState.collection?.let { collection ->
                            item {
                                // The header combines the view model's current item model with
                                // bookmark, download and progress state. Bookmark and audiobook
                                // clicks go straight to the view model; only the download click is
                                // gated.
                                CollectionContent(
                                    itemModel = viewModel.getCurrentItemModel()!!,
                                    collection = collection,
                                    isBookmarked = uiState.isBookmarked,
                                    mode = uiState.downloadState,
                                    progressModel = uiState.progress,
                                    onBookmarkClick = { viewModel.toggleBookmarked() },
                                    onDownloadClick = {
                                        when {
                                            // Subscription is checked at click time, not when the
                                            // screen is composed. A subscriber goes straight to
                                            // toggleDownload. A non-subscriber gets a DOWNLOAD
                                            // premium-info event logged here, and the dialog opens
                                            // with the Download wording.
                                            !UserManager.isSubscribed(context) -> {
                                                Analytics.logPremiumInfoShown(
                                                    Analytics.PremiumInfoCategory.DOWNLOAD
                                                )
                                                pendingAction.value = PendingAction.Download
                                                showPremium.value = true
                                            }
                                            else -> viewModel.toggleDownload(context)
                                        }
                                    },
                                    onAudiobookClick = {
                                        viewModel.openDocumentsSection(navController, context)
                                    }
                                )
                            }

                            item {
                                // Lessons, read status and the lesson loading flag come from the
                                // UI state, while the type and both counts come from the
                                // collection object itself.
                                LessonsList(
                                    lessons = uiState.lessons,
                                    readLessons = uiState.readLessons,
                                    isDownloading = uiState.isLoadingLessons,
                                    collectionType = collection.type,
                                    placeholderCount = collection.placeholderCount,
                                    lessonCount = collection.lessonCount,
                                    onLessonOpen = { lesson ->
                                        viewModel.openLesson(
                                            lesson = lesson,
                                            navController = navController,
                                            context = context,
                                            onPremiumRequired = {
                                                pendingAction.value = PendingAction.Lesson
                                                showPremium.value = true
                                            }
                                        )
                                    },
                                    onLessonReadToggle = { lesson ->
                                        when {
                                            // Blocked only when both conditions hold. A locked
                                            // lesson with a subscribed user is toggled, and an
                                            // unlocked lesson is toggled for anyone, including a
                                            // user without a subscription.
                                            lesson.isLocked && !UserManager.isSubscribed(context) -> {
                                                pendingAction.value = PendingAction.MarkAsRead
                                                showPremium.value = true
                                            }
                                            else -> viewModel.toggleLessonReadStatus(lesson)
                                        }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    )

    // Composed only while the flag is true. PremiumDialog receives the state holder itself rather
    // than its value, so it can read and write the same flag this screen raised.
    if (showPremium.value) {
        // Each case yields a resolved title string, a message resource id and an analytics
        // category. For example, Download gives the download title, the lesson_download message
        // and the DOWNLOAD category, while the other two cases give the premium content title and
        // the lesson description.
        val (title, messageRes, category) = when (pendingAction.value) {
            PendingAction.Lesson -> Triple(
                stringResource(id = R.string.premium_content),
                R.string.premium_lesson_description,
                Analytics.PremiumInfoCategory.PREMIUM_LESSON
            )
            PendingAction.Download -> Triple(
                stringResource(id = R.string.premium_lesson_download_title),
                R.string.lesson_download,
                Analytics.PremiumInfoCategory.DOWNLOAD
            )
            PendingAction.MarkAsRead -> Triple(
                stringResource(id = R.string.premium_content),
                R.string.premium_lesson_description,
                Analytics.PremiumInfoCategory.PREMIUM_LESSON
            )
        }
        PremiumDialog(
            show = showPremium,
            title = title,
            messageId = messageRes,
            category = category
        )
    }
}
