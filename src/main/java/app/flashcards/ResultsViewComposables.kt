/*
 * Holds composable lambdas for previews and for small pieces of the results screen. resultsPreview
 * builds a practice view model from stub services, marks each of its cards as GOT_IT, and renders
 * ResultsView from the pending results. resultsPreviewInNavigation shows that same preview inside
 * NavigationContainer. tipsLabel and closeIcon are small pieces drawn in the theme's text colour.
 */
package app.flashcards

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.rememberNavController
import app.reader.study.PracticeFlashcardService
import app.reader.study.StubPhrasePlayer
import app.study.PracticeViewModel
import app.dictionary.views.AppTheme
import org.pridara.duchinese.services.MemoryState
import org.pridara.duchinese.services.PracticeMode
import ui.navigation.NavigationContainer

object ResultsViewComposables {

    val resultsPreview: @Composable () -> Unit = {
        val viewModel = PracticeViewModel(PracticeFlashcardService(), PracticeMode.NORMAL, StubPhrasePlayer(), useComplexScript = false)
        viewModel.cards.forEach { viewModel.recordResult(it, MemoryState.GOT_IT) }
        ResultsView(viewModel.pendingResults, PracticeMode.NORMAL, viewModel, rememberNavController())
    }

    val resultsPreviewInNavigation: @Composable () -> Unit = {
        NavigationContainer(content = ResultsViewComposables.resultsPreview)
    }

    /**
     * It extends RowScope, so it is meant to be placed inside a Row. It lays out its own inner Row
     * with 4 dp gaps, centred vertically.
     */
    val tipsLabel: @Composable RowScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null contentDescription keeps this icon out of accessibility services; the 20 dp
            // box is painted white behind the drawable.
            Image(
                painter = painterResource(2131231319),
                contentDescription = null,
                modifier = Modifier.size(20.dp).background(Color.White),
            )

            androidx.compose.material.Text(
                text = "TIPS",
                color = AppTheme.colors.text,
                style = AppTheme.typography.label,
            )
        }
    }

    val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = AppTheme.colors.text
        )
    }
}
