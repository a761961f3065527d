/*
 * Renders a topics section as a heading row with the section title, followed by a tag list of the
 * section's topics. Topic taps are passed to the caller through onTopicSelected.
 */
package ui.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.dictionary.views.AppTheme
import app.sections.TopicsSection
import org.pridara.duchinese.models.api.SectionData
import ui.components.TagsView

@Composable
fun TopicsSectionView(
    viewModel: TopicsSection,
    onTopicSelected: (SectionData.TopicsData.Topic) -> Unit,
    modifier: Modifier = Modifier
) {
    // The 8dp vertical padding frames the section, and the 8dp spacing separates the heading from
    // the tags.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The heading row and the tags use the same horizontal padding, so the title lines up with
        // the first tag.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = AppTheme.dimens.horizontalPadding)
        ) {
            Text(
                text = viewModel.getTitle(),
                color = AppTheme.colors.primaryText,
                style = AppTheme.typography.heading
            )
            // The weighted spacer fills the rest of the row, keeping the title pinned to the start
            // edge.
            Spacer(modifier = Modifier.weight(1f))
        }
        // The topics shown come from viewModel.getTopics(), and a tapped topic is forwarded unchanged to
        // onTopicSelected.
        TagsView(
            viewModel.getTopics(), {
                onTopicSelected(it)
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = AppTheme.dimens.horizontalPadding)
        )
    }
}
