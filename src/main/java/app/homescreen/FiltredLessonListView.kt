/*
 * Provides two Compose views for lesson lists. One feeds a LessonListViewModel's paged lessons
 * into LessonsPagedListView, with a FilterView header bound to the same model's filter state. The
 * other lays out a Read page's sections and routes their clicks. Item openings go through one
 * remembered DocumentViewModel, which is also handed to CollectionOpenerMenu. List openings
 * navigate the root NavController to the filtered lesson list.
 */
package app.homescreen

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import app.compose.regularButton
import app.content2.Source
import app.dictionary.views.AppTheme
import app.navigation.navigateToFilteredLessonList
import app.sections.BrowseSection
import app.sections.ListSection
import app.sections.SeriesSection
import app.sections.TopicsSection
import app.viewmodels.DocumentViewModel
import app.viewmodels.LessonListViewModel
import app.viewmodels.SectionItem
import components.LoadingView
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.json.Content
import ui.components.CollectionOpenerMenu
import ui.components.FilterView
import ui.sections.ListSectionView
import ui.sections.SeriesSectionView
import ui.sections.TopicsSectionView

/**
 * The header and the paged list both come from the same viewModel, so the filter controls and the
 * lessons shown belong to one model.
 */
@Composable
fun FiltredLessonListView(
    viewModel: LessonListViewModel,
    navController: NavController,
    modifier: Modifier = Modifier,
    showScaffold: Boolean = true
) {
    LessonsPagedListView(
        viewModel.lessonList,
        navController,
        modifier,
        showScaffold,
        headerContent = {
            FilterView(filterState = viewModel.filterState, modifier = Modifier)
        }
    ) {
    }
}

/**
 * The sections of a Read page (list, series, topics, browse), one under the other, with a loading
 * view while [showEmpty] holds. Items open through a [DocumentViewModel], so a story chapter offers
 * the story or the chapter; "more", a topic and browse open the filtered lesson list.
 */
@Composable
fun FilteredLessonListView(
    items: List<SectionItem>,
    showEmpty: Boolean,
    rootNavController: NavController,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // The remembered helper survives recomposition but is recreated if this view leaves the
    // composition. The menu at the end must receive this same instance.
    val helper = remember { DocumentViewModel() }
    // The section's lessons are stored with the opened item, so the reader can go on to the next.
    val openItem = { section: SectionItem, itemModel: ItemModel ->
        helper.setSection(Content.DocumentsSection(section.getSection().name, section.getStudiables()))
        helper.onItemClicked(itemModel, rootNavController, context)
    }
    // Builds the navigation from the section's name and a Source derived from its id. The params
    // map carries extra filters, for example a topic passes mapOf("tag" to topicId).
    val openList = { section: SectionItem, title: String, url: String?, params: Map<String, Any> ->
        rootNavController.navigateToFilteredLessonList(
            title, url, section.getSection().name, Source.forSectionList(section.getSection().id), params
        )
    }
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        // The loading view sits above every section with a fixed 200dp height; showEmpty decides
        // what it shows.
        LoadingView(showEmpty, Modifier.fillMaxWidth().height(200.dp))
        // The when is used as a statement, so a section of any other type renders nothing.
        items.forEach { section ->
            when (section) {
                is ListSection -> ListSectionView(
                    section,
                    onItemClick = { openItem(section, it) },
                    onMoreClick = { openList(section, section.getTitle(), it, emptyMap()) }
                )
                is SeriesSection -> SeriesSectionView(
                    section,
                    onItemClick = { openItem(section, it) },
                    onArticleClick = { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) },
                    onLessonListClick = { section.model?.let { openItem(section, it) } },
                    modifier = Modifier.padding(start = AppTheme.dimens.horizontalPadding)
                )
                is TopicsSection -> TopicsSectionView(
                    section,
                    onTopicSelected = { openList(section, it.name, section.url, mapOf("tag" to it.id)) }
                )
                is BrowseSection -> Column(
                    Modifier.padding(horizontal = AppTheme.dimens.horizontalPadding),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(section.getTitle(), color = AppTheme.colors.primaryText, style = AppTheme.typography.heading)
                    regularButton(text = section.subtitle, onClick = { openList(section, section.subtitle, section.getUrl(), emptyMap()) })
                }
            }
        }
    }
    // Placed after the column and given the helper that the open actions use.
    CollectionOpenerMenu(helper, rootNavController)
}
