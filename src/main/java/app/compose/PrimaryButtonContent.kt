/*
 * Lays out a primary button's label: an optional 20 dp icon beside single-line text, both in the
 * theme's onPrimary colour, centred in a full-width row. Construct it with a SizeMode, icon, text
 * and emphasis flag, then call composeContent from a composition.
 */
package app.compose

import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorProducer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dictionary.views.AppTheme
import app.ui.theme.convertEmToSp
import app.ui.theme.staticTextStyle

internal class PrimaryButtonContent(
    private val size: SizeMode,
    @param:DrawableRes private val iconRes: Int?,
    private val text: String,
    private val emphasized: Boolean
) {

    @Composable
    fun composeContent() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center,
        ) {
            if (size != SizeMode.SHRINK) {
                // SHRINK gets no spacer, STRETCH and BIG get a zero-width one, and any other mode
                // gets 40 dp, which pushes the centred content to the right of centre.
                Spacer(modifier = Modifier.width(if (size == SizeMode.STRETCH || size == SizeMode.BIG) 0.dp else 40.dp))
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .weight(1f, fill = false),
            ) {
                val contentColor = AppTheme.colors.onPrimary

                if (iconRes != null) {
                    Image(
                        painter = painterResource(iconRes),
                        contentDescription = "",
                        modifier = Modifier.size(20.dp),
                        colorFilter = ColorFilter.tint(contentColor),
                    )
                }

                BasicText(
                    text = text,
                    style = AppTheme.typography.button.staticTextStyle().let {
                        // Emphasis only swaps in bold; everything else stays the theme button
                        // style.
                        if (emphasized) it.copy(fontWeight = FontWeight.Bold) else it
                    },
                    color = remember(contentColor) {
                        PrimaryButtonTextColor(contentColor)
                    },
                    maxLines = 1,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 10.sp,
                        maxFontSize = convertEmToSp(AppTheme.typography.button.fontSize),
                    ),
                )
            }
        }
    }

    private class PrimaryButtonTextColor(
        private val value: Color
    ) : ColorProducer {
        override fun invoke(): Color {
            return value
        }
    }
}
