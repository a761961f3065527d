/*
 * Renders a centered, non-interactive placeholder with a theme-tinted icon above a title and a
 * description, both read from string resources. The outer column spaces the icon from the text
 * block, and an inner column spaces the two texts more tightly.
 */
package app.lesson.details

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.dictionary.views.AppTheme
import org.pridara.duchinese.R

/**
 * The caller's modifier is applied first, so any size or padding it sets comes before the full
 * width and 32 dp vertical padding added here.
 */
@Composable
fun GrammarEmptyState(modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(24.dp),
    ) {
        // The null contentDescription makes accessibility services skip the icon. The tint makes
        // the drawable take the theme's icon color whatever its own colors are.
        Image(
            modifier = Modifier.size(112.dp),
            painter = painterResource(R.drawable.grammar),
            colorFilter = ColorFilter.tint(AppTheme.colors.icon),
            contentDescription = null,
        )
        // The inner 16 dp spacing sits between the title and the description. The outer 24 dp gap
        // separates this whole block from the icon.
        Column(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The title style copies the theme title style and overrides only its weight and
            // letter spacing, so its size and font still come from the theme.
            Text(
                modifier = Modifier
                    .padding(horizontal = 16.dp),
                text = stringResource(R.string.content_grammar_empty_title),
                color = AppTheme.colors.textSecondary,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.title.copy(
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.24.sp,
                ),
            )
            // The description gets 24 dp side padding against the title's 16 dp, so long text
            // wraps in a narrower column.
            Text(
                modifier = Modifier
                    .padding(horizontal = 24.dp),
                text = stringResource(R.string.content_grammar_empty_description),
                color = AppTheme.colors.textSecondary,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.body,
            )
        }
    }
}
