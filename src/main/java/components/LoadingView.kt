/*
 * Plays a looping Lottie loading animation, choosing the dark or light raw resource from the
 * system theme. LoadingView wraps it in an AnimatedVisibility that fades in and out as the visible
 * flag changes.
 */
package components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieConstants
import com.airbnb.lottie.compose.rememberLottieComposition
import androidx.compose.foundation.isSystemInDarkTheme
import org.pridara.duchinese.R

@Composable
fun BookLoading(modifier: Modifier = Modifier) {
    // The system theme is read during composition, so the resource choice follows the theme at the
    // time this composes.
    val composition by rememberLottieComposition(spec = LottieCompositionSpec.RawRes(if (isSystemInDarkTheme()) R.raw.loading_dark else R.raw.loading))
    // IterateForever keeps the animation looping for as long as it stays in composition.
    LottieAnimation(
        composition = composition,
        modifier = modifier,
        iterations = LottieConstants.IterateForever,
    )
}

@Composable
fun LoadingView(visible: Boolean, modifier: Modifier = Modifier) {
    AnimatedVisibility(
        visible = visible,
        enter = fadeIn(),
        exit = fadeOut(),
    ) {
        Box(contentAlignment = Alignment.Center) {
            // The caller's modifier goes to the animation itself, not to the centring Box or the
            // visibility wrapper.
            BookLoading(modifier)
        }
    }
}
