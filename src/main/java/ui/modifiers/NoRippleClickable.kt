/*
 * Makes content clickable with no visual indication; composed with remember keeps one interaction
 * source per call site across recompositions.
 */
package ui.modifiers

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed

fun Modifier.noRippleClickable(onClick: () -> Unit): Modifier = composed {
    clickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = null, // Don't show a ripple effect
        onClick = onClick
    )
}
