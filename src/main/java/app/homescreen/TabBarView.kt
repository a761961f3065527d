/*
 * Builds the main screen as a Scaffold whose bottom bar is a NavigationBar filled by
 * NavigationBarContent and whose body is TabNavHost, padded by the scaffold's inner padding. The
 * tab nav controller comes from tabNavControllerLocal and must be a NavHostController, or the cast
 * throws. The badge flag is collected from the view model once here and passed down as State, so
 * only readers of its value recompose when it changes. The bar's top edge gets a line in dark
 * theme and a gradient shadow in light theme.
 */
package app.homescreen

import androidx.compose.foundation.background
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination
import androidx.navigation.NavDestination.Companion.hasRoute
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavHostController
import app.dictionary.views.AppTheme
import app.navigation.TabNavHost
import app.ui.theme.staticTextStyle
import app.viewmodels.TabBarViewModel
import ui.navigation.tabNavControllerLocal
import kotlin.reflect.KClass

@Composable
fun TabBarView(viewModel: TabBarViewModel) {
    val navController = tabNavControllerLocal.current as NavHostController
    val isDarkTheme: Boolean = isSystemInDarkTheme()
    val showNewWordsBadge = viewModel.showNewWordsBadge.collectAsState()
    val containerColor = AppTheme.colors.navigationContainer

    Scaffold(
        containerColor = containerColor,
        bottomBar = {
            NavigationBar(
                containerColor = AppTheme.colors.navigationContainer,
                modifier = Modifier.navigationBarBorder(isDarkTheme)
            ) {
                // with brings the NavigationBarContent instance into scope so that its
                // RowScope.Content extension can be called inside NavigationBar's RowScope.
                with(NavigationBarContent(navController, viewModel, showNewWordsBadge)) {
                    Content()
                }
            }
        },
        content = { innerPadding ->
            TabNavHost(
                tabBarViewModel = viewModel,
                modifier = Modifier.padding(innerPadding)
            )
        }
    )
}

@Composable
internal fun NewWordsBadge(modifier: Modifier = Modifier) {
    val badgeTextStyle = AppTheme.typography.labelSmall.staticTextStyle()
    val badgeTextColor = AppTheme.colors.primary
    val badgeBackground = AppTheme.colors.badgeBackground
    val radius = AppTheme.dimens.badgeRadius

    // The corner radius is badgeRadius halved and then taken as dp; for example, a badgeRadius of
    // 8 gives 4.dp corners.
    Text(
        modifier = modifier
            .background(badgeBackground, RoundedCornerShape(radius.div(2).dp))
            .padding(horizontal = 2.dp, vertical = 0.dp),
        text = "新",
        color = badgeTextColor,
        style = badgeTextStyle
    )
}

// True when this destination or any of its parent graphs matches the given route class.
internal fun NavDestination?.isRouteInHierarchy(route: KClass<*>): Boolean =
    this?.hierarchy?.any { it.hasRoute(route) } == true

@Composable
private fun Modifier.navigationBarBorder(isDarkTheme: Boolean): Modifier {
    val borderColor = AppTheme.colors.navigationBorder

    // drawBehind paints beneath the bar's content, so the border or shadow never covers the items.
    return drawBehind {
        if (isDarkTheme) {
            drawLine(
                color = borderColor,
                start = Offset.Zero,
                end = Offset(size.width, 0f),
                strokeWidth = 3.dp.toPx()
            )
        } else {
            // The rect starts 50 px above the top edge, and drawRect's default size subtracts
            // topLeft, so it spans y = -50 to the bar's bottom. The gradient over that same range
            // runs from transparent to 30% black.
            val shadowHeight = -50f

            val shadowBrush = Brush.verticalGradient(
                colors = listOf(
                    Color.Transparent,
                    Color.Black.copy(alpha = 0.3f)
                ),
                startY = shadowHeight,
                endY = size.height
            )

            drawRect(
                brush = shadowBrush,
                topLeft = Offset(0f, shadowHeight)
            )
        }
    }
}
