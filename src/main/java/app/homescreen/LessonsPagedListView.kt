/*
 * Shows a paged, scrolling list of lessons from a LessonPagedListViewModel, either inside a
 * Scaffold with a top bar whose back action pops the navigation stack, or in a plain Box. The
 * entry composable watches the scroll position and asks the view model for the next page when the
 * end of the list comes into view. Both layouts share one content function, which stacks a lazy
 * column, a collection menu overlay and an error dialog in a box. The column shows an optional
 * header, then either the empty-state slot or the lesson rows plus a loading item while the view
 * model is busy.
 */
package app.homescreen

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.AlertDialog
import androidx.compose.material.TextButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.compose.TopBar
import app.dictionary.views.AppTheme
import app.dictionary.views.DuLayoutValues
import app.dictionary.views.LocalDuLayoutValues
import app.navigation.popBackStackIfPossible
import app.ui.image.MediumLessonItemView
import app.viewmodels.LessonPagedListViewModel
import components.LoadingView
import ui.components.CollectionOpenerMenu
import androidx.navigation.NavController

/**
 * Header and EmptyState are only the return types of the slot lambdas; the lambdas are invoked and
 * their results are discarded.
 */
@Composable
fun <Header, EmptyState> LessonsPagedListView(
    viewModel: LessonPagedListViewModel,
    navController: NavController,
    modifier: Modifier = Modifier,
    showScaffold: Boolean = true,
    headerContent: (@Composable () -> Header)? = null,
    emptyContent: (@Composable () -> EmptyState)? = null
) {
    val header = headerContent
    val emptyState = emptyContent
    val layoutValues = LocalDuLayoutValues.current
    val listState = rememberLazyListState()

    // Derived value to determine emptiness state
    val isEmptyState = emptyState != null && viewModel.items.isEmpty() && !viewModel.isBusy()

    // Load the next page when the end of the list comes into view
    val shouldLoadMore = remember {
        // derivedStateOf reads listState.layoutInfo, so it recomputes on scroll and layout changes
        // but notifies readers only when the Boolean flips. Because remember has no keys, the
        // lambda keeps the viewModel captured on first composition.
        derivedStateOf { shouldLoadNextPage(listState, viewModel) }
    }
    // The effect restarts only when the Boolean changes, so getNextPage runs once per
    // false-to-true change, not on every frame while it stays true.
    LaunchedEffect(shouldLoadMore.value) {
        // When the key changes to false the effect still runs, and this check keeps it from
        // loading.
        if (shouldLoadMore.value) {
            viewModel.getNextPage()
        }
    }

    // Without the scaffold there is no top bar, and the content gets zero padding instead of the
    // scaffold's inner padding.
    if (showScaffold) {
        Scaffold(
            modifier = modifier,
            topBar = {
                TopBar(title = viewModel.title, back = {
                    navController.popBackStackIfPossible()
                })
            },
            content = { innerPadding ->
                showLessonsContent(
                    listState = listState,
                    header = header,
                    isEmptyState = isEmptyState,
                    emptyState = emptyState,
                    viewModel = viewModel,
                    layoutValues = layoutValues,
                    navController = navController,
                    innerPadding = innerPadding
                )
            }
        )
    } else {
        // Render without Scaffold
        Box(modifier = modifier) {
            showLessonsContent(
                listState = listState,
                header = header,
                isEmptyState = isEmptyState,
                emptyState = emptyState,
                viewModel = viewModel,
                layoutValues = layoutValues,
                navController = navController,
                innerPadding = PaddingValues(0.dp)
            )
        }
    }
}

// List content with the collection menu and the error dialog
@Composable
private fun <Header, EmptyState> showLessonsContent(
    listState: LazyListState,
    header: (@Composable () -> Header)?,
    isEmptyState: Boolean,
    emptyState: (@Composable () -> EmptyState)?,
    viewModel: LessonPagedListViewModel,
    layoutValues: DuLayoutValues,
    navController: NavController,
    innerPadding: PaddingValues
) {
    // Read here during composition because the click lambda runs outside composition, where
    // LocalContext cannot be read.
    val context = LocalContext.current
    Box(
        modifier = Modifier
            .background(AppTheme.colors.background)
            .fillMaxSize()
            .padding(innerPadding),
        contentAlignment = Alignment.TopStart
    ) {
        // The 16dp spacing also applies between the header, the rows and the loading item.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            contentPadding = PaddingValues(top = 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The enclosing BoxScope is passed down so that the loading item can use its align
            // modifier.
            populateLazyColumn(
                header = header,
                isEmptyState = isEmptyState,
                viewModel = viewModel,
                emptyState = emptyState,
                layoutValues = layoutValues,
                navController = navController,
                context = context,
                boxScope = this@Box
            )
        }

        // Collection menu overlay
        CollectionOpenerMenu(viewModel.helper, navController)

        // Error dialog
        if (viewModel.hasError()) {
            // The dialog stays up while hasError() is true, and both dismissing it and pressing OK
            // clear the error with resetError(false).
            AlertDialog(
                onDismissRequest = { viewModel.resetError(false) },
                title = { Text(stringResource(android.R.string.dialog_alert_title)) },
                text = {
                    Text(viewModel.errorMessage, color = AppTheme.colors.onBackground)
                },
                confirmButton = {
                    TextButton(onClick = { viewModel.resetError(false) }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                backgroundColor = AppTheme.colors.background,
                contentColor = AppTheme.colors.onBackground
            )
        }
    }
}

// Helper to populate the LazyColumn
private fun <Header, EmptyState> LazyListScope.populateLazyColumn(
    header: (@Composable () -> Header)?,
    isEmptyState: Boolean,
    viewModel: LessonPagedListViewModel,
    emptyState: (@Composable () -> EmptyState)?,
    layoutValues: DuLayoutValues,
    navController: NavController,
    context: Context,
    boxScope: BoxScope
) {
    // Header
    header?.let { item { it() } }

    // True only when an empty slot was given, the list is empty and nothing is loading. Without
    // emptyContent, an empty list shows just the header and, while busy, the loader.
    if (isEmptyState) {
        item { emptyState?.invoke() }
    } else {
        // Each getIdentifier() value must be unique within the list, because LazyColumn rejects
        // duplicate keys. Stable keys also keep row state tied to its lesson across pages.
        items(
            items = viewModel.items,
            key = { it.getIdentifier() }
        ) { value ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = layoutValues.hPadding)
            ) {
                MediumLessonItemView(
                    value,
                    Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Uses the context captured during composition, together with the
                            // row's item state.
                            viewModel.openItem(value.getItemState(), navController, context)
                        }
                )
            }
        }
        // Because isEmptyState excludes busy, a first load with no items still reaches this branch
        // and shows the loader.
        if (viewModel.isBusy()) {
            item {
                LoadingView(
                    true,
                    modifier = with(boxScope) {
                        // On an empty list the loader takes 80% of the width, with a 64dp top pad
                        // and 200dp height. Otherwise it takes 40% of the width, with no top pad
                        // and 64dp height. Both cases use a 32dp bottom pad.
                        Modifier
                            .fillMaxWidth(if (viewModel.items.isEmpty()) 0.8f else 0.4f)
                            .padding(bottom = 32.dp)
                            .padding(top = (if (viewModel.items.isEmpty()) 64 else 0).dp)
                            .height((if (viewModel.items.isEmpty()) 200 else 64).dp)
                            .align(Alignment.Center)
                    }
                )
            }
        }
    }
}

// Whether the last visible item is near the end of the list
private fun shouldLoadNextPage(
    listState: LazyListState,
    viewModel: LessonPagedListViewModel
): Boolean {
    // If nothing is laid out yet, paging is not triggered.
    val lastVisibleIndex = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: return false
    // The count includes the header and loading items. For example, a header plus 20 lessons gives
    // 21 items, and loading triggers once index 18 or higher is visible.
    val totalItemCount = listState.layoutInfo.totalItemsCount
    // Trigger when within last 3 items and not busy
    return lastVisibleIndex >= totalItemCount - 3 && !viewModel.isBusy()
}
