/*
 * Holds composable lambdas as properties of a private object, so each lambda is created once and
 * every use shares that same instance. It provides a pair of radio indicators and two colored
 * action labels.
 */
package app.compose

import org.pridara.duchinese.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.material3.Text
import androidx.compose.ui.res.stringResource
import app.dictionary.views.AppTheme

private object HelpersSingletons {

    val radioIndicators: @Composable () -> Unit = {
        RadioIndicator(true)
        RadioIndicator(false)
    }

    /**
     * The RowScope receiver lets these labels fill row-scoped slots; replace uses the primary
     * palette color and ignore the secondary one.
     */
    val replaceLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.replace),
            color = AppTheme.colors.palette.primary
        )
    }

    val ignoreLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.ignore),
            color = AppTheme.colors.palette.secondary
        )
    }
}
