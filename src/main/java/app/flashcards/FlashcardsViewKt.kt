/*
 * Builds the practice screen from a PracticeViewModel: a top bar with the progress text, a back
 * action and an undo button, then a three-colour progress bar, then one of two bodies. The view
 * model's viewState picks the body: ResultsView while reviewing results, PracticeView otherwise.
 * Both bodies sit in AnimatedVisibility, so a state change slides one out and the other in. When
 * isFinished turns true, the screen pops itself from the navController it was given.
 */
package app.flashcards

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.Scaffold
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.IntOffset
import androidx.navigation.NavController
import app.compose.TopBar
import app.compose.UndoButton
import ui.navigation.rootNavControllerLocal
import app.navigation.popBackStackIfPossible
import org.pridara.duchinese.services.PracticeMode
import org.pridara.duchinese.services.ViewState
import app.study.PracticeViewModel
import app.dictionary.views.AppTheme

@Composable
fun FlashcardsView(viewModel: PracticeViewModel, navController: NavController) {
    val scaffoldState = rememberScaffoldState()
    // The back arrow pops this root controller from the composition local, while finishing and the
    // child views use the navController parameter, so the two can act on different stacks.
    val navHostController = rootNavControllerLocal.current
    // Keyed on isFinished, so the effect re-runs only when that value flips and pops the screen
    // once the session is done.
    LaunchedEffect(viewModel.isFinished) {
        if (viewModel.isFinished) {
            navController.popBackStackIfPossible()
        }
    }
    // Undo stays enabled only while hasResults() returns false.
    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            TopBar(
                title = viewModel.getProgressText(),
                back = { navHostController.popBackStackIfPossible() },
                content = {
                    UndoButton(
                        undoAction = { viewModel.undo() },
                        enabled = !viewModel.hasResults(),
                    )
                },
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .background(AppTheme.colors.background)
                .systemBarsPadding()
                .padding(innerPadding),
        ) {
            TripleProgressBar(viewModel.getResultSummary(), viewModel.remainingCount)
            // All four transitions below share this single 150 ms tween.
            val animationSpec: FiniteAnimationSpec<IntOffset> = tween(durationMillis = 150)
            val reviewingResults = viewModel.viewState == ViewState.REVIEWING_RESULTS
            AnimatedVisibility(
                visible = reviewingResults,
                enter = slideInVertically(
                    animationSpec = animationSpec
                ) {
                    // The lambda gets the full height, so returning it starts the results panel
                    // one full height down and slides it up into place.
                    it
                },
                exit = slideOutVertically(
                    animationSpec = animationSpec
                ) {
                    // Exit uses the same offset, so the results panel slides back down out of
                    // view.
                    it
                },
            ) {
                // The isForgottenCram flag picks the mode passed to ResultsView.
                val mode = if (viewModel.isForgottenCram) {
                    PracticeMode.FORGOTTEN_CRAM
                } else {
                    PracticeMode.NORMAL
                }
                ResultsView(viewModel.pendingResults, mode, viewModel, navController)
            }
            AnimatedVisibility(
                visible = !reviewingResults,
                enter = slideInVertically(animationSpec = animationSpec) {
                    it
                },
                exit = slideOutHorizontally(animationSpec = animationSpec) {
                    // Practice leaves sideways, shifted right by its full width, but enters
                    // vertically like the results panel.
                    it
                },
            ) {
                PracticeView(viewModel, navController)
            }
        }
    }
}
