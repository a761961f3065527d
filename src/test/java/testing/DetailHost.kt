package testing

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText

/** Waits (the main looper runs the stand-in's answers meanwhile) until a node shows [text] or describes itself so. */
fun ComposeTestRule.awaitNode(text: String) = waitUntil(15_000) {
    onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() ||
        onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
}
