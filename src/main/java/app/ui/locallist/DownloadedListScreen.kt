/*
 * Shows the downloaded-lessons list only to subscribers and otherwise opens a premium dialog. On
 * first composition an effect checks the subscription and sets two remembered flags: isSubscribed
 * gates the list, and showSubscriptionScreen gates the dialog. The dialog receives the
 * showSubscriptionScreen state object itself rather than its value, so the dialog can change the
 * flag that controls it.
 */
package app.ui.locallist

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import app.compose.PremiumDialog
import app.content2.Analytics
import app.downloads.LessonListType
import app.downloads.ReaderUserLessonService
import app.homescreen.LocalLessonListView
import app.navigation.popBackStackIfPossible
import app.viewmodels.LessonTypeViewModel
import org.pridara.duchinese.R
import org.pridara.duchinese.models.UserManager
import ui.navigation.rootNavControllerLocal

@Composable
fun DownloadedListScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val userService = ReaderUserLessonService.Companion.getInstance(context)
    val viewModel = remember { LessonTypeViewModel(LessonListType.DOWNLOADED, userService) }

    // Starts false, so neither the list nor the dialog appears until the check in the effect below
    // has run.
    val isSubscribed = remember { mutableStateOf(false) }
    val showSubscriptionScreen = remember { mutableStateOf(false) }

    val rootNavController = rootNavControllerLocal.current

    // Keyed on Unit, so the subscription check runs once when this screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        isSubscribed.value = UserManager.isSubscribed(context)
        if (!isSubscribed.value) {
            showSubscriptionScreen.value = true
        }
    }

    // Non-subscribers never see the list, even while the dialog is open.
    if (isSubscribed.value) {
        LocalLessonListView(viewModel = viewModel, modifier = modifier)
    }

    if (showSubscriptionScreen.value) {
        PremiumDialog(
            show = showSubscriptionScreen,
            title = stringResource(R.string.premium_downloads),
            messageId = R.string.premium_required_downloads,
            category = Analytics.PremiumInfoCategory.DOWNLOAD,
        )

        LaunchedEffect(showSubscriptionScreen.value) {
            if (!showSubscriptionScreen.value && !isSubscribed.value) {
                // Dialog dismissed without a subscription: leave this screen
                rootNavController.popBackStackIfPossible()
            }
        }
    }
}
