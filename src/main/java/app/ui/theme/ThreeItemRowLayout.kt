/*
 * Places three children top to bottom at x zero, in a layout as wide as the first child.
 */
package app.ui.theme

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.unit.Constraints

/** Stacks three children vertically; the third one is measured at the first one's width. */
private object ThreeItemRowLayout : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {

        // Indexes 0 to 2 directly, so fewer than three children throws, and any children beyond
        // the third are neither measured nor placed.
        val p1 = measurables[0].measure(constraints)
        val p2 = measurables[1].measure(constraints)

        val col3Constraints = constraints.copy(minWidth = p1.width, maxWidth = p1.width)
        val p3 = measurables[2].measure(col3Constraints)

        // For example, heights 20, 30 and 10 with a first width of 100 give a 100 by 60 layout; a
        // wider second child extends past that width.
        return layout(p1.width, p1.height + p2.height + p3.height) {

            placeChildren(p1, p2, p3 )
        }
    }

    private fun Placeable.PlacementScope.placeChildren(p1: Placeable, p2: Placeable, p3: Placeable ) {

        p1.place(0, 0)
        p2.place(0, p1.height)
        p3.place(0, p1.height + p2.height)
    }
}
