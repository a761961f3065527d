/*
 * Holds the composable lambdas that the marked-read screen passes to the paged list as its header
 * and empty-state slots. Each lambda delegates to a render function on a nested object.
 */
package app.ui.locallist

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.homescreen.EmptyLessonsView
import app.homescreen.EmptyState

object ListScreenComposables {
    object SpacerContentLambda {
        @Composable
        fun renderSpacerContent() {
            Spacer(modifier = Modifier.height(8.dp))
        }
    }

    object MarkedReadContentLambda {
        @Composable
        fun renderMarkedReadContent() {
            EmptyLessonsView(emptyState = EmptyState.MARKED_READ)
        }
    }

    /**
     * Passed as the header slot; it only adds 8 dp of vertical space.
     */
    val markedReadHeader = @Composable {
        SpacerContentLambda.renderSpacerContent()
    }

    /**
     * Passed as the empty-state slot; it renders the MARKED_READ variant of the empty lessons
     * view.
     */
    val markedReadEmptyContent = @Composable {
        MarkedReadContentLambda.renderMarkedReadContent()
    }
}
