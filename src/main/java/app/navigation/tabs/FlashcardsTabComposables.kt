package app.navigation.tabs

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.toRoute
import org.pridara.duchinese.ui.navigation.FlashcardsRoute

object FlashcardsTabComposables {
    /**
     * Rebuilds the typed FlashcardsRoute from the back stack entry's arguments before building its
     * host.
     */
    val flashcardsTabContent: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
        val flashcards = it.toRoute<FlashcardsRoute>()
        flashcardsNavHost(flashcards)
    }
}
