package app.modifiers

import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

/** The edge of a panel that decorateEdge rounds and shades. */
enum class Edge { TOP }

/** The system bar inset that insetsPadding keeps content clear of. */
enum class InsetEdge { TOP }

/** Rounds the given edge's corners (20dp) and casts a soft shadow beyond it, as for a sheet. */
fun Modifier.decorateEdge(edge: Edge): Modifier {
    val shape = when (edge) {
        Edge.TOP -> RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    }
    return shadow(elevation = 8.dp, shape = shape).clip(shape)
}

/** Pads the content by the window inset at the given edge (the status bar for TOP). */
fun Modifier.insetsPadding(edge: InsetEdge): Modifier = when (edge) {
    InsetEdge.TOP -> statusBarsPadding()
}
