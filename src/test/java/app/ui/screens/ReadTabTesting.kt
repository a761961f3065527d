package app.ui.screens

import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openMain
import testing.StandIn

/** The Read tab as its users reach it: MainActivity's tab bar, for a registered user with a level. */
fun ComposeTestRule.showReadTab() = openMain("Read")

fun ComposeTestRule.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

/** Runs the main looper (where the stand-in's answers arrive) until [text] shows. */
fun ComposeTestRule.awaitText(text: String) = StandIn.awaitMain { shows(text) }
