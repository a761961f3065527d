/*
 * Draws a 20 dp full-width bar that splits into forgot, almost and got-it segments plus a light
 * grey remainder. Each segment's width is weighted by its animated share of remainingCount.
 */
package app.flashcards

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme

@Composable
fun TripleProgressBar(progress: TripleProgress, remainingCount: Int) {
    // Each share is count / remainingCount. A zero count gives 0f without dividing. For example,
    // forgot 2 with remainingCount 10 gives 0.2.
    val forgotFraction by animateFloatAsState(if (progress.forgot > 0) progress.forgot.toFloat() / remainingCount else 0f)
    val almostFraction by animateFloatAsState(if (progress.almost > 0) progress.almost.toFloat() / remainingCount else 0f)
    val gotItFraction by animateFloatAsState(if (progress.gotIt > 0) progress.gotIt.toFloat() / remainingCount else 0f)
    // The remainder uses the already animated shares, so it trails them. For example, 0.2 + 0.3 +
    // 0.1 gives 0.4.
    val remainderFraction by animateFloatAsState(1 - (forgotFraction + almostFraction + gotItFraction))
    Row(
        modifier = Modifier
            .height(20.dp)
            .fillMaxWidth(),
    ) {
        // Row weights must be greater than zero, so an empty segment is left out rather than given
        // weight 0.
        if (forgotFraction > 0) Spacer(
            modifier = Modifier
                .weight(forgotFraction)
                .fillMaxHeight()
                .background(AppTheme.colors.forgot)
        )
        if (almostFraction > 0) Spacer(
            modifier = Modifier
                .weight(almostFraction)
                .fillMaxHeight()
                .background(AppTheme.colors.almost)
        )
        if (gotItFraction > 0) Spacer(
            modifier = Modifier
                .weight(gotItFraction)
                .fillMaxHeight()
                .background(AppTheme.colors.gotIt)
        )
        // The grey remainder disappears once the three shares add up to 1 or more.
        if (remainderFraction > 0) Spacer(
            modifier = Modifier
                .weight(remainderFraction)
                .fillMaxHeight()
                .background(Color.LightGray)
        )
    }
}
