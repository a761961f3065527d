/*
 * Renders an about/help screen in Compose: a top bar with a back button, then a scrolling card of
 * tappable rows, each of which launches an outside destination through an Intent. String resources
 * are read during composition and captured by the rows' click lambdas, which pass them with the
 * current Context to private helpers. Some helpers start an activity directly; others first try an
 * app-specific Intent and fall back to a web Intent if that start throws. Several helpers log an
 * Analytics event before launching, and the screen itself logs one event when it first enters
 * composition.
 */
package app.settings.about

import org.pridara.duchinese.R
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.content2.Analytics
import app.content2.DeviceUtils
import org.pridara.duchinese.ui.views.lesson.LicenseActivity

/**
 * onBack defaults to a no-op, so the back arrow does nothing unless the caller supplies a handler.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AboutScreen(
  onBack: () -> Unit = {},
) {
  // The screen reads this Context once per composition and every click helper uses it to start
  // activities.
  val context = LocalContext.current
  // Keyed on Unit, so the open event is logged once when the screen enters composition, not on
  // each recomposition.
  LaunchedEffect(Unit) {
    Analytics.logOpenHelpUs()
  }

  Scaffold(
    topBar = {
      TopAppBar(
        navigationIcon = {
          IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
          }
        },
        title = {},
        colors = TopAppBarDefaults.topAppBarColors(containerColor = AppTheme.colors.topBar)
      )
    }
  ) { innerPadding ->
    val facebook_page_id = stringResource(R.string.facebook_page_id)
    // These values must be read here, inside composition, because stringResource is composable and
    // the click lambdas below cannot call it.
    val facebook_url = stringResource(R.string.facebook_url)
    val instagram_username = stringResource(R.string.instagram_username)
    // The package name fills the share text's format argument.
    val share_text = stringResource(R.string.share_text, context.packageName)
    val share_subject = stringResource(R.string.share_subject)
    val privacy_url = stringResource(R.string.privacy_policy_url)
    val terms_url = stringResource(R.string.terms_of_use_url)

    // padding(innerPadding) is applied before verticalScroll, so the scrolling area starts below
    // the top bar rather than under it.
    Column(
      modifier = Modifier
        .background(AppTheme.colors.background)
        .fillMaxSize()
        .padding(innerPadding)
        .verticalScroll(rememberScrollState()),
    ) {
      Spacer(modifier = Modifier.height(16.dp))

      Card(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 16.dp),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = AppTheme.colors.card),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
      ) {
        Column {
          // Rows appear top to bottom in this order, with a Divider between each pair; some titles
          // are literal strings rather than resources.
          AboutItem(
            title = stringResource(R.string.lesson_help_us_feedback),
            onClick = { sendFeedback(context) }
          )
          Divider()
          AboutItem(
            title = stringResource(R.string.lesson_help_us_facebook),
            onClick = { openFacebookPage(facebook_page_id, facebook_url, context) },
          )
          Divider()
          AboutItem(
            title = stringResource(R.string.lesson_help_us_instagram),
            onClick = { openInstagramProfile(instagram_username, context) }
          )
          Divider()
          AboutItem(
            title = "Share App",
            onClick = { shareApp(context, share_subject, share_text) }
          )
          Divider()
          AboutItem(
            title = "Rate App",
            onClick = { rateApp(context) }
          )
          Divider()
          AboutItem(
            title = stringResource(app.content2.R.string.content2_menu_copyright_notice),
            onClick = { openLicense(context) }
          )
          Divider()
          AboutItem(
            title = "Privacy Policy",
            onClick = { openPrivacyPolicy(privacy_url, context) }
          )
          Divider()
          AboutItem(
            title = "Terms of Use",
            onClick = { openTermsOfUse(terms_url, context) }
          )
        }
      }

      Spacer(modifier = Modifier.height(24.dp))
    }
  }

}

/**
 * One full-width clickable row. clickable comes before padding, so the touch area includes the
 * 16dp padding.
 */
@Composable
private fun AboutItem(
  title: String,
  onClick: () -> Unit
) {
  Row(
    modifier = Modifier
      .fillMaxWidth()
      .clickable { onClick() }
      .padding(16.dp),
    verticalAlignment = Alignment.CenterVertically
  ) {
    // weight(1f) gives the text all remaining width in the row.
    Text(
      text = title,
      modifier = Modifier.weight(1f),
      color = AppTheme.colors.textPrimary,
      style = AppTheme.typography.body
    )
  }
}

/**
 * The 16dp horizontal inset matches the row padding, so the line aligns with the row text.
 */
@Composable
private fun Divider() {
  HorizontalDivider(
    modifier = Modifier.padding(horizontal = 16.dp),
    thickness = 1.dp,
    color = AppTheme.colors.divider
  )
}


/**
 * Logs the feedback event, then hands off to DeviceUtils with the feedback email type.
 */
private fun sendFeedback(context: Context) {
  Analytics.logOpenHelpUsFeedback()
  DeviceUtils.sendSupportEmail(context, DeviceUtils.SupportEmailType.feedback)
}

// Opens the store app, falling back to the store web page.
private fun rateApp(context: Context) {
  Analytics.logOpenHelpUsReview()
  val rateUri: Uri = Uri.parse("market://details?id=" + context.packageName)
  val rateAppIntent = Intent(Intent.ACTION_VIEW, rateUri)
  // These flags open the store in its own document task and keep it out of history, so returning
  // comes back to this app's stack unchanged.
  rateAppIntent.addFlags(
    Intent.FLAG_ACTIVITY_NO_HISTORY or
            Intent.FLAG_ACTIVITY_NEW_DOCUMENT or
            Intent.FLAG_ACTIVITY_MULTIPLE_TASK
  )
  try {
    context.startActivity(rateAppIntent)
  } catch (e: Exception) {
    context.startActivity(
      Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://play.google.com/store/apps/details?id=" + context.packageName)
      )
    )
  }
}

/**
 * An explicit Intent to LicenseActivity; unlike most other rows, no analytics event is logged.
 */
private fun openLicense(context: Context) {
  context.startActivity(Intent(context, LicenseActivity::class.java))
}

/**
 * Opens the URL in whatever app handles ACTION_VIEW for it; openTermsOfUse below does the same
 * thing with its own URL.
 */
private fun openPrivacyPolicy(url: String, context: Context) {
  context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

private fun openTermsOfUse(url: String, context: Context) {
  context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

// Opens the Facebook app, falling back to the browser.
private fun openFacebookPage(pageId: String, url: String, context: Context) {
  val fbIntent = Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/$pageId"))
  val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))

  try {
    context.startActivity(fbIntent)
  } catch (e: Exception) {
    context.startActivity(browserIntent)
  }
}

// Opens the Instagram app, falling back to the web profile.
private fun openInstagramProfile(username: String, context: Context) {
  val appIntent = Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/_u/$username"))
  // Pinning the package makes the start fail when that app is missing, instead of a browser
  // resolving the http URL; the catch then opens the https profile.
  appIntent.setPackage("com.instagram.android")
  try {
    context.startActivity(appIntent)
  } catch (e: Exception) {
    context.startActivity(
      Intent(
        Intent.ACTION_VIEW,
        Uri.parse("https://www.instagram.com/$username")
      )
    )
  }

}

private fun shareApp(
  context: Context,
  subject: String,
  text: String
) {
  Analytics.logOpenHelpUsShare()
  // A plain-text send carrying only the text; the subject string is used as the chooser's title
  // rather than as an extra.
  val shareIntent = Intent(Intent.ACTION_SEND).apply {
    type = "text/plain"
    putExtra(Intent.EXTRA_TEXT, text)
  }
  // createChooser shows the system picker on every share instead of reusing a remembered default
  // app.
  context.startActivity(Intent.createChooser(shareIntent, subject))
}
