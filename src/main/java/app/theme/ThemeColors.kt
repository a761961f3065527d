/*
 * Builds every app colour once for a chosen mode: the isDark flag fixed at construction decides,
 * through the private helper c, which literal of each light/dark pair becomes the Color. Top-level
 * properties cover general roles, while inner classes group the colours of particular screens or
 * widgets; being inner, they read the same isDark, and one instance of each is created at the end.
 * Switching between light and dark needs a new ThemeColors, since no value is recomputed
 * afterwards.
 */
package app.theme

import androidx.compose.ui.graphics.Color

/**
 * The app's colours, read through AppTheme.colors. Each value is given as a light and a dark ARGB
 * literal; the dark ones keep text light on dark surfaces so both stay readable.
 */
class ThemeColors(val isDark: Boolean) {
    /**
     * Compose's Color(Long) reads each literal as 0xAARRGGBB, so the top byte is alpha; the choice
     * is made once per property while the instance is constructed.
     */
    private fun c(light: Long, dark: Long) = Color(if (isDark) dark else light)

    // Brand and base
    val primary = c(0xFF58C0A9, 0xFF6FD1BB)
    /**
     * Same pair as background, so content drawn on primary uses the page colour in either mode.
     */
    val onPrimary = c(0xFFFBFBFC, 0xFF1A181C)
    val secondary = c(0xFF4D4C53, 0xFFB3B2B9)
    val accent = c(0xFF58C0A9, 0xFF6FD1BB)
    /**
     * Both literals are equal, so this colour does not change with the mode; weakColor, almost and
     * pieChartSecond share it.
     */
    val accentSecondary = c(0xFFFCC76C, 0xFFFCC76C)
    val background = c(0xFFFBFBFC, 0xFF1A181C)
    val backgroundPrimary = c(0xFFFFFFFF, 0xFF242227)
    val contentBackground = c(0xFFFFFFFF, 0xFF242227)
    val onBackground = c(0xFF1A181C, 0xFFFBFBFC)
    val surface = c(0xFFFFFFFF, 0xFF2A282D)
    val onSurface = c(0xFF1A181C, 0xFFFBFBFC)
    val secondarySurface = c(0xFFEFEFEF, 0xFF35333A)
    val foreground = c(0xFF1A181C, 0xFFFBFBFC)
    /**
     * Pure black in light mode and pure white in dark mode.
     */
    val contrast = c(0xFF000000, 0xFFFFFFFF)
    val destructive = c(0xFFBE222A, 0xFFE5646A)
    val link = c(0xFF2F8F7A, 0xFF7FDCC6)
    val highlight = c(0xFFDEF2EE, 0xFF2E4A44)
    val highlightBackground = c(0xFFEEF9F6, 0xFF263B36)
    val highlightBorder = c(0xFF9BD9CB, 0xFF58C0A9)
    val imageBackground = c(0xFFEFEFEF, 0xFF35333A)
    val searchField = c(0xFFEFEFEF, 0xFF35333A)
    val topBar = c(0xFFFBFBFC, 0xFF1A181C)

    // Text
    val text = c(0xFF1A181C, 0xFFFBFBFC)
    /**
     * text, textColor, textPrimary and primaryText hold the same pair but are separate properties,
     * so changing one literal leaves the others as they were.
     */
    val textColor = c(0xFF1A181C, 0xFFFBFBFC)
    val textPrimary = c(0xFF1A181C, 0xFFFBFBFC)
    val primaryText = c(0xFF1A181C, 0xFFFBFBFC)
    val textSecondary = c(0xFF4D4C53, 0xFFB3B2B9)
    val secondaryText = c(0xFF4D4C53, 0xFFB3B2B9)
    val disabledText = c(0xFF8E8D94, 0xFF77767D)
    val sectionLabel = c(0xFF4D4C53, 0xFFB3B2B9)
    val pinyin = c(0xFF4D4C53, 0xFFB3B2B9)
    val inactive = c(0xFFB3B2B9, 0xFF5D5C63)

    // Borders, icons, cards
    val border = c(0xFFCDCBD1, 0xFF4D4C53)
    val divider = c(0xFFEFEFEF, 0xFF35333A)
    val icon = c(0xFF1A181C, 0xFFFBFBFC)
    val iconTint = c(0xFF4D4C53, 0xFFB3B2B9)
    val card = c(0xFFFFFFFF, 0xFF2A282D)
    val cardBackground = c(0xFFFFFFFF, 0xFF2A282D)
    val cardSurface = c(0xFFFFFFFF, 0xFF2A282D)
    val cardBorder = c(0xFFCDCBD1, 0xFF4D4C53)
    val cardText = c(0xFF1A181C, 0xFFFBFBFC)
    /**
     * Shares its pair with highlightBackground, newWordBackground, revealBackground and
     * secondaryButton.
     */
    val newCardBackground = c(0xFFEEF9F6, 0xFF263B36)
    val badgeBackground = c(0xFFBE222A, 0xFFE5646A)

    // Buttons
    val buttonBackground = c(0xFFEFEFEF, 0xFF35333A)
    val buttonBorder = c(0xFFCDCBD1, 0xFF4D4C53)
    val buttonContent = c(0xFF1A181C, 0xFFFBFBFC)
    val buttonTint = c(0xFF1A181C, 0xFFFBFBFC)
    /**
     * Matches primary and onPrimary, so a selected button looks like a filled primary one.
     */
    val selectedButtonBackground = c(0xFF58C0A9, 0xFF6FD1BB)
    val selectedButtonTint = c(0xFFFBFBFC, 0xFF1A181C)
    val secondaryButton = c(0xFFEEF9F6, 0xFF263B36)
    val onSecondaryButton = c(0xFF1A181C, 0xFFFBFBFC)
    val deleteButton = c(0xFFBE222A, 0xFFE5646A)
    val deleteButtonText = c(0xFFFBFBFC, 0xFF1A181C)

    // Dialogs
    val dialogBackground = c(0xFFFBFBFC, 0xFF2A282D)
    val dialogText = c(0xFF1A181C, 0xFFFBFBFC)

    // Navigation and paging
    val navigationContainer = c(0xFFFBFBFC, 0xFF1A181C)
    val navigationBorder = c(0xFFEFEFEF, 0xFF35333A)
    val pageIndicator = c(0xFFCDCBD1, 0xFF4D4C53)
    val pageIndicatorSelected = c(0xFF58C0A9, 0xFF6FD1BB)
    val indicatorSelected = c(0xFF58C0A9, 0xFF6FD1BB)
    val indicatorUnselected = c(0xFFCDCBD1, 0xFF4D4C53)

    // Words and flashcards
    val strongColor = c(0xFF58C0A9, 0xFF6FD1BB)
    val weakColor = c(0xFFFCC76C, 0xFFFCC76C)
    val notStudiedColor = c(0xFFCDCBD1, 0xFF5D5C63)
    val newWordBackground = c(0xFFEEF9F6, 0xFF263B36)
    val newWordText = c(0xFF2F8F7A, 0xFF7FDCC6)
    val revealBackground = c(0xFFEEF9F6, 0xFF263B36)
    val revealBorder = c(0xFF9BD9CB, 0xFF58C0A9)
    val revealText = c(0xFF1A181C, 0xFFFBFBFC)
    val swipeLeft = c(0xFFE5A7AA, 0xFF8A3A3F)
    val swipeRight = c(0xFF9BD9CB, 0xFF2E6F61)
    val resultsTipBackgroundColor = c(0xFFFFFAF1, 0xFF3A3326)
    val new = c(0xFF8E8D94, 0xFFB3B2B9)
    /**
     * Each ...Dimmed property is the companion of the state just above it, with its own light and
     * dark literals.
     */
    val newDimmed = c(0xFFE3E2E6, 0xFF3F3E44)
    val gotIt = c(0xFF58C0A9, 0xFF6FD1BB)
    val gotItDimmed = c(0xFFDEF2EE, 0xFF2E4A44)
    val almost = c(0xFFFCC76C, 0xFFFCC76C)
    val almostDimmed = c(0xFFFFF1D8, 0xFF4A3F2A)
    val forgot = c(0xFFCB4E55, 0xFFE5646A)
    val forgotDimmed = c(0xFFF9E9EA, 0xFF4A2D30)
    val pieChartFirst = c(0xFF58C0A9, 0xFF6FD1BB)
    val pieChartSecond = c(0xFFFCC76C, 0xFFFCC76C)
    val pieChartThird = c(0xFFCB4E55, 0xFFE5646A)
    /**
     * Matches surface in light mode and background in dark mode.
     */
    val pieChartOutline = c(0xFFFFFFFF, 0xFF1A181C)

    /**
     * Inner so that c sees the outer isDark; created only through the content property below.
     */
    inner class Content {
        val primary = c(0xFF1A181C, 0xFFFBFBFC)
        val secondary = c(0xFF4D4C53, 0xFFB3B2B9)
    }

    inner class TabBar {
        val background = c(0xFFFBFBFC, 0xFF1A181C)
        val text = c(0xFF1A181C, 0xFFFBFBFC)
    }

    /**
     * Palette.surface differs from the top-level surface in light mode (0xFFFBFBFC against
     * 0xFFFFFFFF), while both use 0xFF2A282D in dark mode.
     */
    inner class Palette {
        val primary = c(0xFF58C0A9, 0xFF6FD1BB)
        val secondary = c(0xFF4D4C53, 0xFFB3B2B9)
        val accent = c(0xFF58C0A9, 0xFF6FD1BB)
        val border = c(0xFFCDCBD1, 0xFF4D4C53)
        val text = c(0xFF1A181C, 0xFFFBFBFC)
        val surface = c(0xFFFBFBFC, 0xFF2A282D)
        val selector = c(0xFF58C0A9, 0xFF6FD1BB)
        val highlight = c(0xFFDEF2EE, 0xFF2E4A44)
    }

    /**
     * Its background and text repeat dialogBackground and dialogText; the copies are independent
     * values.
     */
    inner class Dialog {
        val background = c(0xFFFBFBFC, 0xFF2A282D)
        val text = c(0xFF1A181C, 0xFFFBFBFC)
        val secondaryText = c(0xFF4D4C53, 0xFFB3B2B9)
        val error = c(0xFFBE222A, 0xFFE5646A)
        val border = c(0xFFB3B2B9, 0xFF5D5C63)
        val selectedBackground = c(0xFF9BD9CB, 0xFF2E6F61)
        val selectedBorder = c(0xFF58C0A9, 0xFF6FD1BB)
    }

    /** The weekly goal card on the home tab. */
    inner class GoalTracker {
        val background = c(0xFFFFFFFF, 0xFF2A282D)
        val reachedBackground = c(0xFFFFFAF1, 0xFF3A3326)
        val border = c(0xFFCDCBD1, 0xFF4D4C53)
        val reachedBorder = c(0xFFFCC76C, 0xFFFCC76C)
        val reachedIcon = c(0xFFFCC76C, 0xFFFCC76C)
        val title = c(0xFF1A181C, 0xFFFBFBFC)
        val label = c(0xFF4D4C53, 0xFFB3B2B9)
        val progressTrack = c(0xFFEFEFEF, 0xFF35333A)
        val progressStart = c(0xFFDEF2EE, 0xFF2E4A44)
        val progressEnd = c(0xFF58C0A9, 0xFF6FD1BB)
    }

    /** The weekly goal setup dialog. */
    inner class WeeklyGoal {
        val background = c(0xFFFBFBFC, 0xFF2A282D)
        val text = c(0xFF1A181C, 0xFFFBFBFC)
        val dayText = c(0xFF1A181C, 0xFFFBFBFC)
        val selectedBackground = c(0xFF9BD9CB, 0xFF2E6F61)
        val currentGoalBackground = c(0xFFEFEFEF, 0xFF35333A)
        val selectedBorder = c(0xFF58C0A9, 0xFF6FD1BB)
        val active = c(0xFF58C0A9, 0xFF6FD1BB)
        val inactive = c(0xFFB3B2B9, 0xFF5D5C63)
    }

    /** The weekly activity indicator. */
    inner class Goals {
        val surface = c(0xFFFFFFFF, 0xFF2A282D)
        val primaryInk = c(0xFF1A181C, 0xFFFBFBFC)
        val actionNeutral = c(0xFF4D4C53, 0xFFB3B2B9)
        val borderPrimary = c(0xFF58C0A9, 0xFF6FD1BB)
        val borderEmphasized = c(0xFFFCC76C, 0xFFFCC76C)
        val borderDivider = c(0xFFEFEFEF, 0xFF35333A)
        val toggleBackground = c(0xFFEFEFEF, 0xFF35333A)
        val toggleBackgroundEmphasized = c(0xFFFFFAF1, 0xFF3A3326)
    }

    /**
     * Created after every top-level property, in this order; each inner instance evaluates its own
     * colours when constructed here, so all of them use the same isDark as the outer class.
     */
    val content = Content()
    val tabBar = TabBar()
    val palette = Palette()
    val dialog = Dialog()
    val goalTracker = GoalTracker()
    val weeklyGoal = WeeklyGoal()
    val goals = Goals()
}
