/*
 * Defines the font families the theme's text styles draw on. Each entry binds a font resource to a
 * weight and style, so Compose picks the matching face for the weight a style requests.
 */
package app.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight

/**
 * Twelve faces: six weights, each in upright and italic.
 */
val primaryFontFamily = FontFamily(
    Font(2131296268, FontWeight.Light),
    Font(2131296272, FontWeight.Normal),
    Font(2131296270, FontWeight.Medium),
    Font(2131296273, FontWeight.SemiBold),
    Font(2131296263, FontWeight.Black),
    Font(2131296265, FontWeight.Bold),
    Font(2131296269, FontWeight.Light, FontStyle.Italic),
    Font(2131296267, FontWeight.Normal, FontStyle.Italic),
    Font(2131296271, FontWeight.Medium, FontStyle.Italic),
    Font(2131296274, FontWeight.SemiBold, FontStyle.Italic),
    Font(2131296264, FontWeight.Black, FontStyle.Italic),
    Font(2131296266, FontWeight.Bold, FontStyle.Italic)
)

/**
 * A single upright face, registered as Black.
 */
private val secondaryFontFamily = FontFamily(
    Font(2131296268, FontWeight.Black),
)
