package insets

import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.ui.Modifier

/**
 * Keeps content clear of the status bar, the navigation bar and cut-outs once the activity draws
 * edge to edge; a background set before it still fills the screen.
 */
fun Modifier.edgeToEdgePadding(): Modifier = safeDrawingPadding()
