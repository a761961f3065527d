/*
 * Collects the Compose colors for part-of-speech and form tags, step badges, dividers and the
 * all-forms button.
 */
package app.dictionary.views

import androidx.compose.ui.graphics.Color

/**
 * Every field has a default, so GrammarShades() gives the full set, and the pressed field swaps
 * the all-forms button background.
 */
data class GrammarShades(
    val posTagBackground: Color = Color(0xFFFBFBFC),
    val posTagText: Color = Color(0xFF1A181C),
    val formTagBackground: Color = Color(0xFFEEF9F6),
    val formTagText: Color = Color(0xFF1A181C),
    val stepBadgeBackground: Color = Color(0xFFEEEDF1),
    val stepBadgeText: Color = Color(0xFF1A181C),
    val stepDivider: Color = Color(0xFFEFEFEF),
    val allFormsButtonBackground: Color = Color(0xFFEEF9F6),
    val allFormsButtonBackgroundPressed: Color = Color(0xFFDEF2EE),
    val allFormsButtonText: Color = Color(0xFF1A181C),
    val allFormsButtonBorder: Color = Color(0xFFEFEFEF)
)
