/*
 * Wraps one fixed Color as a ColorProducer, so every invoke returns that same value.
 */
package app.compose

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorProducer

internal class FixedColorProvider(private val value: Color) : ColorProducer {
    override fun invoke(): Color {
        return value
    }
}
