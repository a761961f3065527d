/*
 * Renders a subpage from a SubpageViewModel. The sections, loading and refreshing flows are
 * collected as Compose state. A top bar shows the subpage title with a back action, and a
 * pull-to-refresh box wraps a scrolling column with the filter controls above the lesson list.
 * Pulling down launches loadFilteredItems, and the indicator shows only while loading and
 * refreshing are both true.
 */
package app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.compose.TopBar
import app.homescreen.FilteredLessonListView
import app.dictionary.views.AppTheme
import ui.components.FilterView
import app.viewmodels.SubpageViewModel
import ui.navigation.rootNavControllerLocal
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SubpageView(viewModel: SubpageViewModel, onNavigateBack: () -> Unit) {
    val items by viewModel.sections.collectAsState()
    val loading by viewModel.loading.collectAsState()
    val refreshing by viewModel.refreshing.collectAsState()
    // This scope is cancelled when SubpageView leaves the composition, so a refresh launched from
    // it stops with the screen.
    val coroutineScope = rememberCoroutineScope()

    // True only while a load runs and no sections are held yet: loading=true with zero items gives
    // true, but loading=false with zero items gives false.
    val showEmpty = loading && items.isEmpty()

    Scaffold(
        topBar = { TopBar(title = viewModel.subpageType.title, back = onNavigateBack) }
    ) { innerPadding ->

        PullToRefreshBox(
            isRefreshing = loading && refreshing,
            onRefresh = { coroutineScope.launch { viewModel.loadFilteredItems() } },
            modifier = Modifier
                .padding(top = innerPadding.calculateTopPadding())
                .fillMaxWidth(),
        ) {
            // verticalScroll makes the whole column, filters included, scroll as one unit.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(AppTheme.colors.background)
                    .verticalScroll(rememberScrollState())
                    .padding(top = 16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                FilterView(viewModel.filtersViewModel)

                FilteredLessonListView(
                    items = items,
                    showEmpty = showEmpty,
                    rootNavController = rootNavControllerLocal.current,
                    modifier = Modifier
                )
            }
        }
    }
}
