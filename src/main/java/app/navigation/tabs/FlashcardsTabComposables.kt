/*
 * Supplies the Compose content for the Words tab and for a flashcard session, and registers the
 * session destination. A session's route, read from the back stack entry, feeds flashcardsNavHost.
 * flashcardsNavHost builds one PracticeViewModel from the route's practice mode and word count,
 * then runs its own inner graph: the cards screen first, then a dictionary screen for each word
 * opened from it. Both inner screens share that PracticeViewModel, so the dictionary screen's
 * callbacks act on the same session the cards screen shows.
 */
package app.navigation.tabs

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.toRoute
import app.cache.WordRepository
import app.flashcards.FlashcardsView
import app.navigation.popBackStackIfPossible
import app.navtypes.NavTypes
import app.reader.study.PracticeFlashcardService2
import app.reader.study.TtsPhrasePlayer
import app.reader.study.createDictionaryService
import app.study.PracticeViewModel
import app.study.WordViewModel
import app.study.WordsTabViewModel
import app.study.WordsTabViewModelFactory
import app.study.toWordData
import app.ui.theme.WordsTabView
import modes.DictionaryMode
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.ui.navigation.FlashcardsRoute
import org.pridara.duchinese.ui.navigation.tabs.FlashcardDictionaryRoute
import org.pridara.duchinese.ui.views.dictionary.DictionaryView
import kotlin.reflect.typeOf

object FlashcardsTabComposables {
    /**
     * Decodes the FlashcardsRoute arguments from the back stack entry and hands them to
     * flashcardsNavHost; addFlashcardsRoute registers this lambda as the FlashcardsRoute content.
     */
    val flashcardSessionContent: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
        val flashcards = it.toRoute<FlashcardsRoute>()
        flashcardsNavHost(flashcards)
    }

    /**
     * The Words tab (FlashcardsTabBaseRoute's screen): today's words against the goal in
     * UserManager, over the words saved in WordRepository.
     */
    fun wordsTabContent(
        switchToDiscover: () -> Unit,
        updateBadge: () -> Unit,
    ): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = {
        val context = LocalContext.current
        val viewModel: WordsTabViewModel = viewModel(
            factory = WordsTabViewModelFactory(WordRepository.getInstance(context), UserManager.getInstance(context))
        )
        WordsTabView(viewModel, switchToDiscover, updateBadge)
    }
}

/** Registers the flashcard session, which navigateToFlashcards opens. */
fun addFlashcardsRoute(builder: NavGraphBuilder) {
    builder.composable<FlashcardsRoute>(content = FlashcardsTabComposables.flashcardSessionContent)
}

/**
 * One flashcard session over the saved words, with its own graph: the cards and their results,
 * and the dictionary entry of a word opened from the results.
 */
@Composable
fun flashcardsNavHost(route: FlashcardsRoute) {
    val context = LocalContext.current
    // The isHskEnabled value is passed as useComplexScript to both PracticeViewModel and
    // WordViewModel, so the cards and the dictionary use the same script choice.
    val useComplexScript = AppPreferences.requireInstance().isHskEnabled()
    val words = WordRepository.getInstance(context)
    // Created with the owner outside the inner NavHost, so the cards and dictionary screens get
    // the same instance; the initializer runs only on first creation, so values from a later route
    // are not applied to it.
    val practiceViewModel = viewModel {
        PracticeViewModel(
            PracticeFlashcardService2(words, route.practiceMode, route.sessionWordCount),
            route.practiceMode,
            TtsPhrasePlayer(),
            useComplexScript,
        )
    }
    val navController = rememberNavController()
    // The incoming route itself is the start destination, so the inner cards entry carries the
    // same practice mode and word count.
    NavHost(navController, startDestination = route) {
        composable<FlashcardsRoute> {
            FlashcardsView(practiceViewModel, navController)
        }
        // The CoreWord argument needs NavTypes.coreWordType to be written to and read from the
        // entry's arguments; without this map, toRoute cannot decode the word.
        composable<FlashcardDictionaryRoute>(typeMap = mapOf(typeOf<CoreWord>() to NavTypes.coreWordType())) {
            val word = it.toRoute<FlashcardDictionaryRoute>().coreWord
            // Scoped to this dictionary entry, so each opened word gets its own WordViewModel,
            // cleared when the entry is popped.
            val wordViewModel = viewModel {
                WordViewModel(
                    WordViewModel.toWordData(word, useComplexScript),
                    useComplexScript,
                    createDictionaryService(context),
                    words,
                    TtsPhrasePlayer(),
                )
            }
            // A word deleted here leaves the session's results too; back and delete return to them.
            DictionaryView(
                wordViewModel,
                { practiceViewModel.finishWord(it) },
                navController,
                { navController.popBackStackIfPossible() },
                DictionaryMode.FLASHCARDS,
            )
        }
    }
}
