/*
 * Keeps the home screen's composable lambdas in one object, so each is created once and the same
 * instance is handed out on every use.
 */
package app.homescreen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.R
import app.dictionary.views.AppTheme

internal object HomeScreenSingletons {
  /**
   * Draws HomeScreen with no arguments.
   */
  val homeScreenContent: @Composable () -> Unit = {
    HomeScreen()
  }

  /**
   * The labels in sendTestNotificationLabel, cancelLabel and okLabel are hard-coded literals.
   * allowNotificationsLabel and noThanksLabel read string resources, so they follow the locale.
   */
  val sendTestNotificationLabel: @Composable RowScope.() -> Unit = {
    Text("TEST: Send SubscriptionChanged Notification", color = AppTheme.colors.textPrimary)
  }

  val cancelLabel: @Composable RowScope.() -> Unit = {
    Text("cancel", color = AppTheme.colors.accent)
  }

  /**
   * Uses the link color, unlike cancelLabel's accent color; both are RowScope extensions, so they
   * can only be given where a RowScope receiver is expected.
   */
  val okLabel: @Composable RowScope.() -> Unit = {
    Text("OK", color = AppTheme.colors.link)
  }

  val allowNotificationsLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.button_allow_notifications))
  }

  val noThanksLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.button_no_thanks))
  }
}
