/*
 * Builds the home screen as a single vertically scrolling column: an embedded home fragment, a
 * library section, guide buttons that only appear on stable releases, and a settings list.
 * Screen-level state is held in remembered flags that the library callbacks set and that open
 * either a delete-favorites alert or a premium dialog. The scroll offset is copied into saveable
 * state so the column reopens at the same place. SettingsSection and SettingsCard supply the
 * settings list, and each card either starts an activity or navigates through the root nav
 * controller.
 */
package app.homescreen

import android.content.Intent
import android.os.Bundle
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.fragment.compose.AndroidFragment
import androidx.fragment.compose.rememberFragmentState
import app.dictionary.views.AppTheme
import app.content2.Analytics
import app.resources.ReleaseFlags
import app.cache.FavoriteStore
import app.compose.PremiumDialog
import components2.GuideButtonsSection
import components2.MyLibrarySection
import org.pridara.duchinese.R
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.navigation.AboutRoute
import org.pridara.duchinese.navigation.LocalListRoute
import org.pridara.duchinese.ui.fragments.home.HomeFragment
import org.pridara.duchinese.ui.views.guide.GuideActivity
import org.pridara.duchinese.ui.views.settings.SettingsActivity
import org.pridara.duchinese.ui.views.settings.UserAccountActivity
import org.pridara.duchinese.ui.views.settings.UserLoginActivity
import org.pridara.duchinese.ui.views.subscription.SubscriptionActivity
import ui.modifiers.FadeDirection
import ui.modifiers.faderMask
import ui.navigation.rootNavControllerLocal

/**
 * Composes the home content and owns the two dialog flags; the dialogs are drawn after the column,
 * so they are siblings of the scrolling content rather than part of it.
 */
@Composable
fun HomeScreen() {
    val context = LocalContext.current
    // Root-level controller used for the in-app routes (library lists), while the other
    // destinations are reached by starting activities.
    val navController = rootNavControllerLocal.current
    val coroutineScope = rememberCoroutineScope()

    // True while the delete-favorites alert is shown; set only by the Downloaded callback for
    // unsubscribed users who still have downloads.
    val showAlert = remember { mutableStateOf(false) }
    // True while the premium dialog is shown; set by the Downloaded callback for unsubscribed
    // users with no downloads.
    val showPremiumDialog = remember { mutableStateOf(false) }
    // Keeps the hosted fragment's saved state across recompositions of this screen.
    val fragmentState = rememberFragmentState()
    // Scroll position is saved so it survives recreation
    val savedScrollPosition = rememberSaveable { mutableIntStateOf(0) }
    // The saved offset is read only when the scroll state is first created, so later changes to
    // savedScrollPosition do not move the column.
    val scrollState = rememberScrollState(savedScrollPosition.intValue)
    // Keyed on the offset itself, so the effect restarts on every scroll change and copies the
    // latest value; scrolling to 350 px stores 350 for restoration.
    LaunchedEffect(scrollState.value) {
        savedScrollPosition.intValue = scrollState.value
    }

    // Background, height and fader mask come before verticalScroll, so they apply to the visible
    // viewport rather than to the scrolled content.
    Column(
        modifier = Modifier
            .background(AppTheme.colors.background)
            .fillMaxHeight()
            .faderMask(FadeDirection.TOP)
            .verticalScroll(scrollState),
    ) {
        // Fragment-hosted home content
        AndroidFragment<HomeFragment>(
            arguments = Bundle.EMPTY,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 16.dp),
            fragmentState = fragmentState,
        )

        Spacer(modifier = Modifier.height(16.dp))

        // My Library section
        MyLibrarySection(
            onBookmarkedClick = {
                navController.navigate(LocalListRoute.Bookmarked)
            },
            onDownloadedClick = {
                // Check if subscribed
                if (UserManager.isSubscribed(context)) {
                    // Subscribers go straight to the downloaded list without any download check.
                    navController.navigate(LocalListRoute.Downloaded)
                } else {
                    // Not subscribed — check whether there are downloads
                    val hasDownloads =
                        FavoriteStore.getInstance(context).hasDownloads()
                    // For an unsubscribed user, existing downloads lead to the delete alert and an
                    // empty store leads to the premium dialog; only one flag is set per tap.
                    if (hasDownloads) {
                        showAlert.value = true
                    } else {
                        showPremiumDialog.value = true
                    }
                }
            },
            onMarkedReadClick = {
                navController.navigate(LocalListRoute.MarkedRead)
            },
        )

        // This gap is drawn whether or not the guide buttons appear, so when the flag is off the
        // library and settings sections are separated by 24 + 24 = 48 dp.
        Spacer(modifier = Modifier.height(24.dp))

        // Guide Buttons
        if (ReleaseFlags.isStable()) {
            // Both buttons open the same guide activity and differ only in the guide key string
            // passed to createIntent.
            GuideButtonsSection(
                onAppGuideClick = {
                    context.startActivity(GuideActivity.createIntent(context, "app-guide"))
                },
                onLearningGuideClick = {
                    context.startActivity(GuideActivity.createIntent(context, "learning-guide"))
                },
                modifier = Modifier.height(IntrinsicSize.Max)
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // Settings Section
        SettingsSection()

        Spacer(modifier = Modifier.height(24.dp))
    }

    // Delete Favorites Alert
    if (showAlert.value) {
        // Dismissing by tapping outside or pressing back closes the alert and leaves favorites
        // untouched, the same as pressing "No".
        AlertDialog(
            onDismissRequest = { showAlert.value = false },
            confirmButton = {
                TextButton(onClick = { showAlert.value = false }) {
                    // Label on the confirm slot; it only closes the alert.
                    Text("No")
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    FavoriteStore.getInstance(context).clearFavorites()
                    showAlert.value = false
                }) {
                    // Label on the dismiss slot; this is the only path in the file that calls
                    // clearFavorites, and the flag is reset after the clear returns.
                    Text("Yes")
                }
            },
            title = {
                Text(text = "Delete Favorites")
            },
            text = {
                Column {
                    // The body uses hardcoded strings, unlike the premium dialog, which draws its
                    // text from resources.
                    Text(text = "You will no longer have access to saved articles.")
                    Spacer(modifier = Modifier.height(8.dp))
                    Text(text = "Would you like to proceed?")
                }
            },
            containerColor = AppTheme.colors.surface,
            titleContentColor = AppTheme.colors.text,
            textContentColor = AppTheme.colors.text,
        )
    }

    if (showPremiumDialog.value) {
        // Receives the MutableState itself rather than its value, and is composed only while that
        // flag is true.
        PremiumDialog(
            show = showPremiumDialog,
            title = stringResource(R.string.subscriber_exclusive_feature),
            messageId = R.string.download,
            category = Analytics.PremiumInfoCategory.DOWNLOAD,
        )
    }
}

/**
 * Draws a header row and four full-width setting cards; the first three start activities and the
 * last navigates to the about route.
 */
@Composable
internal fun SettingsSection(
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val navController = rootNavControllerLocal.current

    // The modifier passed in is applied before the width and padding, so callers can add outer
    // spacing around the whole section.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header
        Row(
            modifier = Modifier.padding(bottom = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(id = R.drawable.settings1),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppTheme.colors.icon
            )
            Text(
                text = "Settings",
                style = AppTheme.typography.title,
                color = AppTheme.colors.text,
            )
        }

        // Settings items — vertical stack, all rounded, icon right
        SettingsCard(
            title = stringResource(R.string.menu_title_my_account),
            onClick = {
                val isLoggedIn = UserManager.getInstance(context).hasEmail()
                val intent = if (!isLoggedIn) {
                    // Users without a stored email are sent to login; with one, they go to the
                    // account screen, and the check is made at tap time rather than at
                    // composition.
                    Intent(context, UserLoginActivity::class.java)
                } else {
                    Intent(context, UserAccountActivity::class.java)
                }
                context.startActivity(intent)
            },
            modifier = Modifier.padding(bottom = 8.dp)
        )

        SettingsCard(
            title = stringResource(R.string.menu_title_my_subscription),
            onClick = {
                val intent = Intent(context, SubscriptionActivity::class.java)
                context.startActivity(intent)
            },
            modifier = Modifier.padding(bottom = 8.dp)
        )

        SettingsCard(
            title = stringResource(R.string.menu_title_settings),
            onClick = {
                val intent = Intent(context, SettingsActivity::class.java)
                context.startActivity(intent)
            },
            modifier = Modifier.padding(bottom = 8.dp)
        )

        // The last card has no bottom padding, so the outer column's closing spacer supplies the
        // gap below it.
        SettingsCard(
            title = stringResource(R.string.menu_title_attribution_references),
            onClick = {
                navController.navigate(AboutRoute)
            }
        )
    }
}

/**
 * One rounded, bordered, tappable row with a title on the left and a chevron on the right; the
 * whole card area runs onClick.
 */
@Composable
private fun SettingsCard(
    title: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The caller's modifier comes first, so padding passed in, such as the 8 dp bottom gap, sits
    // outside the clickable area.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .clickable { onClick() },
        shape = RoundedCornerShape(100f),
        colors = CardDefaults.cardColors(containerColor = AppTheme.colors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(width = 1.dp, color = AppTheme.colors.border),
    ) {
        // With the card's intrinsic minimum height, the row is at least 24 dp icon + 2 × 8 dp
        // padding = 40 dp tall, or more if the title wraps.
        Row(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f lets the title take all leftover width, which pins the chevron to the
            // right edge.
            Text(
                text = title,
                style = AppTheme.typography.body,
                color = AppTheme.colors.text,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.weight(1f),
            )
            Icon(
                painter = painterResource(id = R.drawable.chevron_right),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppTheme.colors.icon
            )
        }
    }
}
