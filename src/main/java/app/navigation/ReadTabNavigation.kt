/*
 * Switches to the Read tab's graph as tabs are switched: it pops back to the start destination,
 * saving the popped state, keeps one copy on top and restores state saved earlier.
 */
package app.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.PopUpToBuilder

fun NavController.addReadTab() {
    navigate(route = ReadTabBaseRoute) {
        navigateToReadTab(this)
    }
}

private fun NavController.navigateToReadTab(navOptions: NavOptionsBuilder) {
    navOptions.popUpTo(graph.findStartDestination().id) {
        popUpToOptions(this)
    }
    navOptions.launchSingleTop = true
    // Brings back what saveState kept when this tab was last popped, so the tab reopens as it was
    // left.
    navOptions.restoreState = true
}

private fun popUpToOptions(builder: PopUpToBuilder) {
    // The start destination itself stays on the stack, so going back from the tab lands on it.
    builder.inclusive = false
    builder.saveState = true
}
