package app.dictionary.views

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import app.theme.ThemeColors
import app.ui.theme.DuTypography

val LocalThemeColors = staticCompositionLocalOf { ThemeColors(isDark = false) }
val LocalShades = staticCompositionLocalOf { Shades(isDark = false) }
val LocalDuTypography = staticCompositionLocalOf { DuTypography() }
val LocalDuLayoutValues = staticCompositionLocalOf { DuLayoutValues() }

/**
 * Sizes read through AppTheme.dimens. All values are density-independent Dp, except badgeRadius,
 * which TabBarView turns into dp itself.
 */
data class DuDimens(
    val small: Dp = 8.dp,
    val padding: Dp = 16.dp,
    val spacing: Dp = 8.dp,
    val horizontalPadding: Dp = 16.dp,
    val verticalPadding: Dp = 12.dp,
    val screenPadding: Dp = 20.dp,
    val sectionSpacing: Dp = 24.dp,
    val contentPadding: Dp = 16.dp,
    val cardPadding: Dp = 16.dp,
    val bottomPadding: Dp = 24.dp,
    val cornerRadius: Dp = 10.dp,
    val smallCornerRadius: Dp = 4.dp,
    val largeCorner: Dp = 20.dp,
    val cardCornerRadius: Dp = 10.dp,
    val imageCornerRadius: Dp = 10.dp,
    val dialogCornerRadius: Dp = 20.dp,
    val badgeRadius: Int = 8
)

/** Spacing steps read through AppTheme.spacing, from xs (4dp) to large (24dp). */
data class DuSpacing(
    val xs: Dp = 4.dp,
    val s: Dp = 8.dp,
    val small: Dp = 8.dp,
    val m: Dp = 12.dp,
    val medium: Dp = 16.dp,
    val large: Dp = 24.dp,
    val screenHorizontal: Dp = 24.dp,
    val screenBottom: Dp = 32.dp
)

/** Level badge colours: a strong container colour per level and a readable text colour. */
class Shades(val isDark: Boolean) {
    private fun c(light: Long, dark: Long) = Color(if (isDark) dark else light)

    val surface = c(0xFFFFFFFF, 0xFF2A282D)
    val onSurface = c(0xFF1A181C, 0xFFFBFBFC)
    val neutral = c(0xFFB3B2B9, 0xFF5D5C63)
    val level1Container = c(0xFF58C0A9, 0xFF58C0A9)
    val level2Container = c(0xFF5BA4E0, 0xFF5BA4E0)
    val level3Container = c(0xFF8E7CD6, 0xFF8E7CD6)
    val level4Container = c(0xFFFCC76C, 0xFFFCC76C)
    val level5Container = c(0xFFF29A5C, 0xFFF29A5C)
    val level6Container = c(0xFFCB4E55, 0xFFCB4E55)
    val level7Container = c(0xFF8A2F4A, 0xFFB5506E)
    val level1Content = c(0xFF2F8F7A, 0xFF7FDCC6)
    val level2Content = c(0xFF2D6FA8, 0xFF9CC8F0)
    val level3Content = c(0xFF5B4AA8, 0xFFBDB2EE)
    val level4Content = c(0xFF8A6210, 0xFFFCD99A)
    val level5Content = c(0xFFA45420, 0xFFF7BE94)
    val level6Content = c(0xFFBE222A, 0xFFF0A0A4)
    val level7Content = c(0xFF8A2F4A, 0xFFE5A2B6)
}

/** The values of the app's theme, as provided by the AppTheme composable. */
object AppTheme {
    val colors: ThemeColors
        @Composable @ReadOnlyComposable get() = LocalThemeColors.current

    val shades: Shades
        @Composable @ReadOnlyComposable get() = LocalShades.current

    val typography: DuTypography
        @Composable @ReadOnlyComposable get() = LocalDuTypography.current

    val dimens: DuDimens
        @Composable @ReadOnlyComposable get() = DefaultDimens

    val spacing: DuSpacing
        @Composable @ReadOnlyComposable get() = DefaultSpacing

    private val DefaultDimens = DuDimens()
    private val DefaultSpacing = DuSpacing()
}

/** Follows the system's dark setting; content without its own colour gets the theme's text colour. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val colors = remember(dark) { ThemeColors(dark) }
    val shades = remember(dark) { Shades(dark) }
    CompositionLocalProvider(
        LocalThemeColors provides colors,
        LocalShades provides shades,
        LocalContentColor provides colors.text,
        androidx.compose.material.LocalContentColor provides colors.text,
        content = content
    )
}
