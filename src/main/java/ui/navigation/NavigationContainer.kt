/*
 * Gives composables below NavigationContainer two NavControllers through composition locals, one
 * for tabs and one for the root. Any composable under the container reads them through the two
 * getters. Reading either outside a container throws, because the locals have no usable default.
 */
package ui.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController

/**
 * The default factory throws, so a missing provider fails at first read rather than yielding a
 * stray controller.
 */
val tabNavControllerLocal =
    compositionLocalOf<NavController> { throw IllegalStateException("NavController not found!") }

val rootNavControllerLocal =
    compositionLocalOf<NavController> { throw IllegalStateException("NavController not found!") }

/**
 * Each default calls rememberNavController separately, so the tab and root controllers are
 * distinct unless the caller passes the same one.
 */
@Composable
fun NavigationContainer(
    tabNavController: NavController = rememberNavController(),
    rootNavController: NavController = rememberNavController(),
    content: @Composable () -> Unit,
) = CompositionLocalProvider(
    tabNavControllerLocal provides tabNavController,
    rootNavControllerLocal provides rootNavController
) {
    content()
}

val rootNavController
    @Composable
    get() = rootNavControllerLocal.current

val tabNavController
    @Composable
    get() = tabNavControllerLocal.current
