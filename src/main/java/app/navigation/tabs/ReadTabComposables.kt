/*
 * Holds the content lambda that shows HomeScreen, which homeTab uses as the HomeTab screen.
 */
package app.navigation.tabs

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import app.homescreen.HomeScreen

object ReadTabComposables {
    val homeScreenContent: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
        HomeScreen()
    }
}
