/*
 * Draws a rounded progress fill over a track. The fill's width comes from an Animatable that
 * either animates or snaps to the requested progress. Any nonzero value is raised to at least 0.04
 * so a small amount stays visible. When progress reaches 1 and animate is true, a second
 * Animatable drives a short scale-and-shadow pulse and then resets. A DisposableEffect keyed on
 * progress sets the done flag that the pulse effect waits on.
 */
package app.compose

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.shape.RoundedCornerShape
import app.dictionary.views.AppTheme
import app.image.support.ProgressTrack
import app.image.support.coloredShadowRect

/*
 * Progress bar that animates its fill and pulses once it is full
 */
@Composable
fun ProgressBarView(
  modifier: Modifier = Modifier,
  progress: Float,
  size: DialogSize = DialogSize.NORMAL,
  animate: Boolean = false,
  startValue: Float? = null
) {
  val visible = remember { mutableStateOf(true) }
  val running = remember { mutableStateOf(false) }
  val done = remember { mutableStateOf(false) }
  
  // Start from the given start value when animating, otherwise from the progress with a minimum visible width
  val startAt = if (!animate || startValue == null || startValue == progress) {
    // For example, progress 0.01 starts at 0.04, progress 0.5 starts at 0.5, and 0 stays 0.
    if (progress > 0) kotlin.math.max(0.04f, progress) else 0f
  } else startValue
  
  // remember keeps only the first composition's startAt, so later changes to startValue do not
  // move the start point.
  val animatedProgress = remember { Animatable(startAt) }
  
  val initialProgressShown = remember { mutableStateOf(false) }
  val prevProgress = remember { mutableStateOf(progress) }
  val scaleAnim = remember { Animatable(0f) }
  // Maps scaleAnim's range of 0 to 1 onto a scale of 1 to 1.05.
  val scale = remember { derivedStateOf { 1f + 0.05f * scaleAnim.value } }
  
  // Pulse once after the bar has been filled
  LaunchedEffect(done.value) {
    if (done.value && animate) {
      // Grows over 300 ms after an 800 ms delay, then shrinks with no delay. Clearing done
      // afterwards lets a later full value pulse again.
      scaleAnim.animateTo(1f, tween(300, 300 + 500))
      scaleAnim.animateTo(0f, tween(300, 0))
      done.value = false
    }
  }
  
  // Re-runs, cancelling any running animation, whenever progress or startValue changes.
  LaunchedEffect(progress, startValue) {
    if (animate) {
      var set = false
      // The first animated run moves from startAt to progress only when they differ and progress
      // is positive. set then stops the branch below from animating again.
      if (!initialProgressShown.value) {
        if (startAt != progress && progress > 0) {
          set = true
          animatedProgress.animateTo(kotlin.math.max(0.04f, progress), tween(200, 100))
          initialProgressShown.value = true
          prevProgress.value = progress
        }
      }
      
      // Later changes animate after a 500 ms delay.
      if (!set && progress != prevProgress.value) {
        val v = if (progress > 0) kotlin.math.max(0.04f, progress) else 0f
        animatedProgress.animateTo(v, tween(200, 500))
        prevProgress.value = progress
      }
    } else {
      // Without animation, the bar snaps on the first run and on every change.
      if (progress != prevProgress.value || !initialProgressShown.value) {
        animatedProgress.snapTo(if (progress > 0) kotlin.math.max(0.04f, progress) else 0f)
        prevProgress.value = progress
        initialProgressShown.value = true
      }
    }
  }
  
  val trackHeight = if (size == DialogSize.SMALL) 10.dp else 20.dp
  val height = 20.dp
  val roundedShape = RoundedCornerShape(trackHeight / 2)
  
  // The shadow follows the pulse, so it is hidden at rest and capped just below full opacity.
  val alpha = kotlin.math.min(scaleAnim.value, 0.99f)
  
  val m = modifier
    .coloredShadowRect(AppTheme.colors.accent, alpha, height = height, radiusX = 0.dp)
    .graphicsLayer {
      scaleX = scale.value
      scaleY = scale.value
    }
  
  BoxWithConstraints(m, propagateMinConstraints = false) {
    val localDensity = LocalDensity.current
    val maxWidthPixels = constraints.maxWidth
    // For example, 0.5 × 400 px at density 2 gives 100 dp. derivedStateOf re-reads the value on
    // each animation frame.
    val dpSize = remember(maxWidthPixels, localDensity) {
      derivedStateOf {
        with(localDensity) {
          (animatedProgress.value * maxWidthPixels).toDp()
        }
      }
    }
    
    ProgressTrack(Modifier.height(trackHeight).fillMaxWidth())
    
    // The gradient's end uses the target progress, not the animated width.
    if (progress > 0) {
      Spacer(
        modifier = Modifier
          .height(trackHeight)
          .width(dpSize.value)
          .background(
            brush = Brush.horizontalGradient(
              colors = listOf(AppTheme.colors.background, AppTheme.colors.accent),
              startX = 0f,
              endX = maxWidthPixels * progress
            ),
            shape = roundedShape
          )
      )
    }
    
    DisposableEffect(progress) {
      if (visible.value) {
        running.value = true
        visible.value = false
      } else {
        running.value = true
      }
      
      // This sets done, which starts the pulse effect above.
      if (progress >= 1f && !done.value) {
        done.value = true
      }
      
      onDispose { }
    }
  }
}
