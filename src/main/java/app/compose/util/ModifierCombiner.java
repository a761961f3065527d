/*
 * Joins two Compose modifiers into one chain.
 */
package app.compose.util;

import androidx.compose.ui.CombinedModifier;
import androidx.compose.ui.Modifier;

public final class ModifierCombiner {
    public static Modifier combine(Modifier outer, Modifier inner) {
        // An empty inner adds nothing, so outer is returned unwrapped.
        return (inner == Modifier.Companion) ? outer : new CombinedModifier(outer, inner);
    }
}
