/*
 * Renders a row of two equal-width tappable cards, one opening the app guide and one the learning
 * guide, each showing a bold title above a subtitle. GuideButtonsSection picks the localized
 * strings and translucent accent colours and passes the click callbacks through. GuideButton draws
 * a single flat bordered card.
 */
package components2

import org.pridara.duchinese.R
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.ui.theme.staticTextStyle

@Composable
fun GuideButtonsSection(
    onAppGuideClick: () -> Unit,
    onLearningGuideClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The outer modifier gets 16dp horizontal padding and spacedBy puts 16dp between the cards.
    // With Top alignment, cards whose subtitles differ in length can end at different heights.
    Row(
        modifier = modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        GuideButton(
            title = stringResource(R.string.learning_guide_section_action_app_guide_title),
            subtitle = stringResource(R.string.learning_guide_section_action_app_guide_subtitle),
            containerColor = AppTheme.colors.accent.copy(alpha = 0.2f),
            borderColor = AppTheme.colors.accent.copy(alpha = 0.2f),
            onClick = onAppGuideClick,
            modifier = Modifier.weight(1f)
        )
        GuideButton(
            title = stringResource(R.string.learning_guide_section_action_learning_guide_title),
            subtitle = stringResource(R.string.learning_guide_section_action_learning_guide_subtitle),
            containerColor = AppTheme.colors.accentSecondary.copy(alpha = 0.2f),
            borderColor = AppTheme.colors.accentSecondary.copy(alpha = 0.2f),
            onClick = onLearningGuideClick,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun GuideButton(
    title: String,
    subtitle: String,
    containerColor: Color,
    borderColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = containerColor),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, borderColor)
    ) {
        Column(
            modifier = Modifier
                .padding(horizontal = 16.dp)
                .padding(vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = AppTheme.colors.text,
                style = AppTheme.typography.title.staticTextStyle(),
                fontWeight = FontWeight.Bold,
            )

            // The subtitle takes its weight from the subtitle style, unlike the title, which
            // forces bold.
            Text(
                text = subtitle,
                style = AppTheme.typography.subtitle.staticTextStyle(),
                color = AppTheme.colors.text,
            )
        }
    }
}
