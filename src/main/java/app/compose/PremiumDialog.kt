/*
 * Shows a modal premium upsell dialog while the caller's show flag is true, and logs analytics
 * when it appears and when either button is pressed. The caller owns the MutableState and sets it
 * to true to open the dialog. The dialog reads the flag to decide whether to compose, and writes
 * false to close itself. Tapping outside or pressing back only clears the flag. "No thanks" also
 * logs a refusal, and "Learn more" logs acceptance and opens the subscription screen.
 */
package app.compose

import org.pridara.duchinese.R
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import app.content2.Analytics
import app.content2.Analytics.PremiumInfoCategory
import app.dictionary.views.AppTheme
import org.pridara.duchinese.ui.views.subscription.SubscriptionActivity

/**
 * messageId must name a string resource, because it is resolved with stringResource. category is
 * used only by the impression log.
 */
@Composable
fun PremiumDialog(
    show: MutableState<Boolean>,
    title: String,
    messageId: Int = R.string.subscription_description,
    category: PremiumInfoCategory = PremiumInfoCategory.PREMIUM_LESSON
) {
    // This is the dismiss path for tapping outside or pressing back, and it closes without logging
    // a choice, unlike the two buttons.
    fun hideDialog() {
        show.value = false
    }

    fun onNoThanksClicked() {
        // Logs the refusal, then clears the flag so the next recomposition drops the Dialog.
        Analytics.logPremiumInfoPressedNo()
        show.value = false
    }

    fun onLearnMoreClicked(context: Context) {
        Analytics.logPremiumInfoPressedYes()
        // The flag is cleared before the activity starts, so the dialog stays closed when the user
        // returns, as long as the caller keeps the same state.
        show.value = false
        context.startActivity(Intent(context, SubscriptionActivity::class.java))
    }

    // Read here because a CompositionLocal can only be read during composition, not inside the
    // plain local click handlers.
    val context = LocalContext.current

    // Log the impression each time the dialog becomes visible
    LaunchedEffect(show.value) {
        // The effect restarts on every change of the key, including to false, so this check stops
        // closing from logging. Each false-to-true change logs once more.
        if (show.value) {
            Analytics.logPremiumInfoShown(category)
        }
    }

    // While the flag is false, nothing is emitted at all.
    if (show.value) {
    Dialog(onDismissRequest = { hideDialog() }) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // The height is fixed at 100dp, and FillHeight scales the logo to that height while
            // keeping its aspect ratio.
            Image(
                painter = painterResource(id = R.drawable.logo_zhubi_circle_green_background),
                contentDescription = "",
                modifier = Modifier
                    .padding(horizontal = 10.dp)
                    .height(100.dp),
                contentScale = ContentScale.FillHeight
            )
            Card(
                shape = RoundedCornerShape(AppTheme.dimens.cornerRadius),
                backgroundColor = AppTheme.colors.cardBackground
            ) {
                Column(
                    modifier = Modifier
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = title,
                        color = AppTheme.colors.textPrimary,
                        style = AppTheme.typography.headlineSmall
                    )

                    Text(
                        text = stringResource(id = messageId),
                        color = AppTheme.colors.textPrimary,
                        style = AppTheme.typography.bodyMedium
                    )

                    // Together with the column's 8dp spacing on both sides, this puts 8 + 8 + 8 =
                    // 24dp between the message and the buttons.
                    Spacer(Modifier.height(8.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Both buttons take weight 1f, so they share the row width equally after
                        // the 16dp gap. For example, a 300dp row gives each button (300 − 16) / 2
                        // = 142dp.
                        greenBorderedButton(
                            modifier = Modifier
                                .weight(1f),
                            text = "No thanks",
                            size = ButtonSize.Fill,
                            onClick = { onNoThanksClicked() }
                        )

                        actionButton(
                            modifier = Modifier
                                .weight(1f),
                            text = "Learn more",
                            size = ButtonSize.Fill,
                            onClick = { onLearnMoreClicked(context) },

                            )
                    }
                }
            }
        }
    }
    }
}
