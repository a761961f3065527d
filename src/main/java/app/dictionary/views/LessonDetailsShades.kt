/*
 * Holds the Compose colors for lesson tabs, the empty keywords card and its button, the empty
 * grammar icon and grammar items.
 */
package app.dictionary.views

import androidx.compose.ui.graphics.Color

/**
 * grammarItemBackgroundColor is black copied at 0.17 alpha, so it stays translucent over what lies
 * beneath.
 */
data class LessonDetailsShades(
    val tabUnselectedBackground: Color = Color(0xFFEFEFEF),
    val tabTextColor: Color = Color(0xFF1A191C),
    val keywordsEmptyCardBackground: Color = Color(0xFFF9E9EA),
    val keywordsEmptyBorder: Color = Color(0xFFE5A7AA),
    val keywordsEmptyTextColor: Color = Color(0xFF1A191C),
    val keywordsEmptyButtonBackground: Color = Color(0xFFBE222A),
    val keywordsEmptyButtonText: Color = Color(0xFFFBFBFC),
    val grammarEmptyIconColor: Color = Color(0xFFCB4E55),
    val grammarItemBackgroundColor: Color = Color.Black.copy(alpha = 0.17f),
    val grammarItemBorderColor: Color = Color(0xFFEFEFEF),
    val grammarItemIconColor: Color = Color(0xFF58C0A9)
)
