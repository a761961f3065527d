/*
 * Holds reusable composable lambdas for the search screen: an OK label in the theme's primary
 * colour, a fixed error text, and a 24 dp back arrow tinted with the theme's onSurface colour.
 */
package app.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import org.pridara.duchinese.R

object SearchScreenComposables {

    /**
     * Typed as a RowScope extension so it fits a button's content slot.
     */
    val okButtonContent: @Composable RowScope.() -> Unit = {
        Text("OK", color = AppTheme.colors.primary)
    }

    val searchErrorContent: @Composable () -> Unit = {
        Text("Search Error")
    }

    val backIconContent: @Composable () -> Unit = {
        Icon(
            painter = painterResource(id = R.drawable.baseline_arrow_back_24),
            contentDescription = "Back",
            modifier = Modifier.size(24.dp),
            tint = AppTheme.colors.onSurface
        )
    }
}
