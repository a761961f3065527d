/*
 * Lays out topic chips in a wrapping flow, each showing a topic's name and count and passing the
 * tapped topic back through the caller's onTap. Chips sit 8dp apart in both directions and wrap
 * onto new lines as width runs out; an empty list draws nothing.
 */
package ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import org.pridara.duchinese.models.api.SectionData

@Composable
fun TagsView(
    items: List<SectionData.TopicsData.Topic>,
    onTap: (SectionData.TopicsData.Topic) -> Unit,
    modifier: Modifier = Modifier,
) {
    FlowRow(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        items.forEach {
            TopicTag(it, onTap)
        }
    }
}

/**
 * Pill-shaped chip; the clip comes before clickable so the pressed indication is clipped to the
 * pill, and padding comes after clickable so the whole padded area is part of the tap target.
 */
@Composable
private fun TopicTag(
    topic: SectionData.TopicsData.Topic,
    onTap: (SectionData.TopicsData.Topic) -> Unit,
) {
    val shape = CircleShape
    Row(
        modifier =
            Modifier.clip(shape)
                .border(
                    width = 0.5.dp,
                    color = AppTheme.colors.text,
                    shape = shape,
                ).clickable {
                    onTap(topic)
                }
                .padding(horizontal = 16.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = topic.name.formattedName(),
            color = AppTheme.colors.text,
            style = AppTheme.typography.label,
        )
        // The count is shown in its plain string form, in the secondary text colour, 4dp after the
        // name.
        Text(
            text = topic.count.toString(),
            color = AppTheme.colors.secondaryText,
            style = AppTheme.typography.label,
        )
    }
}

/**
 * Replaces every underscore with a space, so "daily_life" becomes "daily life"; other characters
 * and letter case are left as they are.
 */
private fun String.formattedName() = this.replace("_", " ")
