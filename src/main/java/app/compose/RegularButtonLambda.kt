/*
 * Lays out a button's inner content: an optional tinted icon and a single line of auto-shrinking
 * text, centred in a full-width row. The constructor fixes size, icon, label, emphasis and tint,
 * and calling the instance renders that content, so it behaves like a composable lambda. The size
 * mode only decides whether a leading spacer appears and how wide it is. The text colour always
 * comes from the theme, whatever tint is given.
 */
package app.compose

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

private class RegularButtonLambda(
    private val size: SizeMode,
    private val iconRes: Int?,
    private val text: String,
    private val emphasised: Boolean,
    private val tint: Color?,
) {

    @Composable
    private fun renderContent() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // SHRINK and NORMAL get no spacer, and STRETCH and BIG get a zero-width one. Any other
            // mode shifts the content right by 40dp.
            if (size != SizeMode.SHRINK && size != SizeMode.NORMAL) {
                Spacer(modifier = Modifier.width(if (size == SizeMode.STRETCH || size == SizeMode.BIG) 0.dp else 40.dp))
            }

            // Using weight with fill = false caps the inner row at the width left over without
            // stretching it, so long text is constrained and can shrink instead of overflowing.
            Row(
                modifier = Modifier.weight(1f, fill = false),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (iconRes != null) {
                    Image(
                        painterResource(iconRes),
                        "",
                        modifier = Modifier.size(20.dp),
                        colorFilter = tint?.let { ColorFilter.tint(it) },
                    )
                }

                val textColor = AppTheme.colors.primary
                val style = if (emphasised) AppTheme.typography.body.staticTextStyle()
                    .copy(fontWeight = FontWeight.Bold)
                else AppTheme.typography.body.staticTextStyle()
                // Keyed on textColor, so the same ColorProducer is reused across recompositions
                // until the theme colour changes.
                val textColorProducer = remember(textColor) { ColorProducer { textColor } }

                // Single line that shrinks its font down to 10sp when the text does not fit
                BasicText(
                    text = text,
                    style = style,
                    maxLines = 1,
                    color = textColorProducer,
                    autoSize = TextAutoSize.StepBased(
                        minFontSize = 10.sp,
                        maxFontSize = convertEmToSp(AppTheme.typography.body.fontSize),
                    ),
                )
            }
        }
    }


    /**
     * Lets callers render the content by writing instance() inside a composition.
     */
    @Composable
    operator fun invoke() {
        renderContent()

    }
}
