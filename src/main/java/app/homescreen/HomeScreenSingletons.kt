package app.homescreen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.R
import app.dictionary.views.AppTheme

internal object HomeScreenSingletons {
  /**
   * The lambdas live in an object, so each is a single instance shared by all callers.
   */
  val homeLambda1: @Composable () -> Unit = {
    HomeScreen()
  }

  /**
   * The labels in homeLambda2 to homeLambda4 are hard-coded literals. homeLambda5 and homeLambda6
   * read string resources, so they follow the locale.
   */
  val homeLambda2: @Composable RowScope.() -> Unit = {
    Text("TEST: Send SubscriptionChanged Notification", color = AppTheme.colors.textPrimary)
  }

  val homeLambda3: @Composable RowScope.() -> Unit = {
    Text("cancel", color = AppTheme.colors.accent)
  }

  val homeLambda4: @Composable RowScope.() -> Unit = {
    Text("OK", color = AppTheme.colors.link)
  }

  val homeLambda5: @Composable () -> Unit = {
    Text(stringResource(R.string.button_allow_notifications))
  }

  val homeLambda6: @Composable () -> Unit = {
    Text(stringResource(R.string.button_no_thanks))
  }
}
