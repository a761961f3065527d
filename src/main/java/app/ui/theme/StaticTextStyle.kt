/*
 * Divides sp sizes by the user's font scale, so Compose's rescaling restores the original size.
 */
package app.ui.theme

import androidx.compose.runtime.Composable

import androidx.compose.ui.platform.LocalDensity

import androidx.compose.ui.text.TextStyle

import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

@Composable
fun TextStyle.staticTextStyle(): TextStyle {
    return this.copy(
        fontSize = convertEmToSp(this.fontSize),
        letterSpacing = convertEmToSp(this.letterSpacing),
        lineHeight = convertEmToSp(this.lineHeight)
    )
}

// Cancels the user's font scale so sp sizes stay fixed
@Composable
fun convertEmToSp(em: TextUnit): TextUnit {
    val density = LocalDensity.current

    return when {
        // Example: 17.sp at fontScale 1.3 becomes about 13.08.sp, which scales back to 17.
        em.isSp -> (em.value / density.fontScale).sp
        else -> {
            // Em and unspecified units pass through unchanged.
            em
        }
    }
}
