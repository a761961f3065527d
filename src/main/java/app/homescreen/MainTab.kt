/*
 * Lists the main navigation tabs, each with an outline icon, a filled icon for its selected state
 * and the top-level route it opens.
 */
package app.homescreen

import app.navigation.FlashcardsTabBaseRoute
import app.navigation.HomeTabBaseRoute
import app.navigation.ReadTabBaseRoute
import app.navigation.TopRoute
import org.pridara.duchinese.R

enum class MainTab(val iconRes: Int, val selectedIconRes: Int, val route: TopRoute) {
    HOME(R.drawable.ic_home_outline, R.drawable.ic_home_filled, HomeTabBaseRoute),
    READ(R.drawable.ic_read_outline, R.drawable.ic_read_filled, ReadTabBaseRoute),
    WORDS(R.drawable.ic_flashcards_outline, R.drawable.ic_flashcards_filled, FlashcardsTabBaseRoute),
    ;

    /**
     * Fixed English labels; the WORDS tab is labelled "Flashcards".
     */
    val label: String
        get() = when (this) {
            HOME -> "Home"
            READ -> "Read"
            WORDS -> "Flashcards"
        }
}
