/*
 * Supplies the Compose colors for goal cards, progress bars, day indicators, selection dialogs,
 * button text and warning text as one immutable set of defaults.
 */
package app.dictionary.views

import androidx.compose.ui.graphics.Color

/**
 * Being a data class, any subset can be replaced through named arguments or copy(), and completed
 * and normal card states read paired fields such as border and borderCompleted.
 */
data class GoalShades(
    val cardBackgroundCompleted: Color = Color(0xFFFFFAF1),
    val cardBackground: Color = Color(0xFFFFFFFF),
    val borderCompleted: Color = Color(0xFFFCC76C),
    val border: Color = Color(0xFFCDCBD1),
    val iconCompleted: Color = Color(0xFFFCC76C),
    val primaryText: Color = Color(0xFF1A181C),
    val secondaryText: Color = Color(0xFF4D4C53),
    val progressBackground: Color = Color(0xFFEFEFEF),
    val progressFillStart: Color = Color(0xFFDEF2EE),
    val progressFillEnd: Color = Color(0xFF58C0A9),
    val dayIndicator: Color = Color(0xFFEFEFEF),
    val todayBorder: Color = Color(0xFF56C0A9),
    val dialogBackground: Color = Color(0xFFFBFBFC),
    val selectionBackground: Color = Color(0xFF9BD9CB),
    val previouslySelectionBackground: Color = Color(0xFFEFEFEF),
    val selectionBorder: Color = Color(0xFF58C0A9),
    val unselectedBorder: Color = Color(0xFFB3B2B9),
    val checkMarkSelected: Color = Color(0xFF000000),
    val buttonText: Color = Color(0xFF1A181C),
    val warningText: Color = Color(0xFFBE222A)
)
