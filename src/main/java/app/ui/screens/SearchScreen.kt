/*
 * Builds a full-screen search page in Jetpack Compose around a SearchViewModel. searchScreen reads
 * the query, results, focus, error and status state through view-model getters, and sends edits,
 * searches, focus changes and recent-search actions back to the view model. searchBar holds no
 * state of its own: it shows the query it is given and reports each edit, submit and focus change
 * through callbacks. Its box, icon and placeholder carry shared-transition keys "searchBox",
 * "searchIcon" and "searchPlaceholder", so they can animate against matching elements in the
 * caller's AnimatedVisibilityScope. Below the bar the screen shows either a lesson list of results
 * or a scrollable column with recent searches and an empty-state view.
 */
package app.ui.screens

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.text.intl.LocaleList
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.navigation.NavController
import org.pridara.duchinese.R
import ui.components.TipsSmall
import app.dictionary.views.AppTheme
import app.flashcards.SimpleInteractionSource
import app.homescreen.LessonListView
import app.homescreen.RecentSearchesView
import app.viewmodels.SearchViewModel
import kotlinx.coroutines.delay

/**
 * Shows a 112 dp illustration above the message, then one caption line. The screen passes the view
 * model's focus flag as showHint, so a focused field gets the no-results hint and an unfocused one
 * gets the tips row.
 */
@Composable
private fun emptyStateView(
    message: String,
    showHint: Boolean
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = AppTheme.dimens.horizontalPadding)
            .padding(vertical = AppTheme.dimens.verticalPadding),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        Image(
            painter = painterResource(id = R.drawable.empty_search),
            contentDescription = null,
            modifier = Modifier.size(112.dp)
        )
        Text(
            text = message,
            modifier = Modifier.padding(horizontal = 16.dp),
            color = AppTheme.colors.primary,
            textAlign = TextAlign.Center,
            style = AppTheme.typography.title
        )
        // Only one of the two captions is ever shown: the hint when showHint is true, otherwise
        // the TipsSmall icon beside the tips text, aligned to the top of the row.
        if (showHint) {
            Text(
                text = stringResource(R.string.search_no_results_hint),
                modifier = Modifier.padding(horizontal = 8.dp),
                color = AppTheme.colors.secondary,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.caption
            )
        } else {
            Row(
                modifier = Modifier.padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                TipsSmall()
                Text(
                    text = stringResource(R.string.search_tips),
                    color = AppTheme.colors.secondary,
                    textAlign = TextAlign.Start,
                    style = AppTheme.typography.caption
                )
            }
        }
    }
}

/**
 * Renders a back button, the rounded search field and a fixed 16 dp spacer in one row, with a
 * divider underneath. The query is owned by the caller and is redrawn from the query parameter on
 * each recomposition. It must run inside a SharedTransitionScope because its modifiers call
 * sharedBounds and sharedElement.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
private fun SharedTransitionScope.searchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    onSearch: () -> Unit,
    onActiveChange: (Boolean) -> Unit,
    onBack: () -> Unit,
    focusRequester: FocusRequester,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    Column(modifier = Modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 24.dp)
                .padding(top = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier.padding(horizontal = 4.dp)
            ) {
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Back"
                )
            }
            // sharedBounds comes before clip and background, so the whole rounded, filled box
            // morphs as one unit over a 200 ms tween. weight(1f) gives the box all the width left
            // over after the back button and the spacer.
            Row(
                modifier = Modifier
                    .sharedBounds(
                        sharedContentState = rememberSharedContentState("searchBox"),
                        animatedVisibilityScope = animatedVisibilityScope,
                        boundsTransform = { _, _ -> tween(200) }
                    )
                    .weight(1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(AppTheme.colors.searchField)
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_search),
                    contentDescription = null,
                    modifier = Modifier
                        .size(16.dp)
                        .sharedElement(
                            rememberSharedContentState("searchIcon"),
                            animatedVisibilityScope
                        ),
                    tint = AppTheme.colors.secondary
                )
                // The focus requester lets searchScreen focus the field from code. onFocusChanged
                // reports every gain and loss of focus, including focus cleared after a search,
                // through onActiveChange.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(focusRequester)
                        .onFocusChanged { onActiveChange(it.isFocused) },
                    textStyle = AppTheme.typography.bodyLarge.copy(color = AppTheme.colors.primary),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Text,
                        imeAction = ImeAction.Search,
                        // Locale hints are only applied from API 24 on
                        hintLocales = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) LocaleList(Locale("en")) else null
                    ),
                    keyboardActions = KeyboardActions(
                        onSearch = { onSearch() }
                    ),
                    singleLine = true,
                    cursorBrush = SolidColor(AppTheme.colors.accent),
                    decorationBox = { innerTextField ->
                        if (query.isEmpty()) {
                            // The placeholder is composed only while the query is empty. It is
                            // drawn before innerTextField, so the cursor and typed text render on
                            // top of it; it is removed once the first character arrives.
                            Text(
                                text = "Search titles, keywords, characters",
                                modifier = Modifier.sharedElement(
                                    rememberSharedContentState("searchPlaceholder"),
                                    animatedVisibilityScope
                                ),
                                color = AppTheme.colors.secondary,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = AppTheme.typography.caption
                            )
                        }
                        innerTextField()
                    }
                )
                // The clear icon fades in with the first character and fades out when the query
                // becomes empty again.
                AnimatedVisibility(visible = query.isNotEmpty()) {
                    Icon(
                        imageVector = Icons.Default.Clear,
                        contentDescription = "Clear",
                        modifier = Modifier
                            .size(16.dp)
                            .clickable {
                                // The field is emptied first and the search runs second, so the
                                // view model searches against an empty query. Through the screen's
                                // onSearch this also hides the keyboard and drops focus.
                                onQueryChange("")
                                onSearch()
                            },
                        tint = AppTheme.colors.secondary
                    )
                }
            }
            Spacer(modifier = Modifier.width(16.dp))
        }
        HorizontalDivider(color = AppTheme.colors.divider)
    }
}

/**
 * Wires SearchViewModel state into the search bar, an error dialog and the results area. onDismiss
 * serves the system back gesture and the toolbar back arrow alike. The caller's modifier is
 * applied to the results Box, not to the outer Column.
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun SharedTransitionScope.searchScreen(
    viewModel: SearchViewModel,
    navController: NavController,
    onDismiss: () -> Unit,
    animatedVisibilityScope: AnimatedVisibilityScope,
    modifier: Modifier = Modifier
) {
    // The requester is remembered so the same instance stays attached to the text field across
    // recompositions; the launched effect below relies on that.
    val focusRequester = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val focusManager = LocalFocusManager.current

    // Focus the search field shortly after opening unless there are results to look at
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so it runs once each time the screen enters composition. It
        // requests focus 300 ms later only when the field is not already focused and there are no
        // results. Reopening with results already listed therefore leaves the keyboard closed.
        if (!viewModel.isFocused() && viewModel.getSearchResults().isEmpty()) {
            delay(300)
            focusRequester.requestFocus()
        }
    }

    // Intercepts system back while this screen is composed, so back closes search instead of
    // passing on to the navigation stack.
    BackHandler { onDismiss() }

    // The dialog stays as long as getErrorMessage returns non-null. Tapping outside and pressing
    // OK both call clearErrorMessage.
    val errorMsg = viewModel.getErrorMessage()
    if (errorMsg != null) {
        AlertDialog(
            onDismissRequest = { viewModel.clearErrorMessage() },
            confirmButton = {
                TextButton(onClick = { viewModel.clearErrorMessage() }) {
                    Text("OK")
                }
            },
            title = { Text("Error") },
            text = { Text(errorMsg) },
            containerColor = AppTheme.colors.dialogBackground,
            titleContentColor = AppTheme.colors.primary,
            textContentColor = AppTheme.colors.primary
        )
    }

    Column(
        modifier = Modifier
            .background(AppTheme.colors.background)
            .fillMaxSize()
    ) {
        // Submitting runs viewModel.onSearch first, then hides the keyboard and clears focus.
        // Clearing focus makes the field report false through onActiveChange, so the view model's
        // focus flag drops after each submit.
        searchBar(
            query = viewModel.getQuery(),
            onQueryChange = viewModel::onTextChanged,
            onSearch = {
                viewModel.onSearch()
                keyboard?.hide()
                focusManager.clearFocus()
            },
            onActiveChange = { viewModel.onFocusChanged(it) },
            onBack = onDismiss,
            focusRequester = focusRequester,
            animatedVisibilityScope = animatedVisibilityScope
        )

        // zIndex(2f) draws the results area above its sibling, the search bar column, wherever the
        // two overlap.
        Box(
            modifier = modifier
                .fillMaxSize()
                .zIndex(2f)
        ) {
            // The lesson list appears only when the view model reports neither the no-results
            // state nor the recent-searches state. If either one is true, the scrollable column in
            // the else branch is shown instead.
            if (!viewModel.isNoResultsState() && !viewModel.shouldShowRecent()) {
                LessonListView(
                    viewModel.getSearchResults(),
                    navController,
                    Modifier.fillMaxSize(),
                    {
                        // The count line is passed as the fourth argument to LessonListView. It is
                        // composed only when getResultsCountText returns a non-empty string.
                        if (viewModel.getResultsCountText().isNotEmpty()) {
                            Text(
                                text = viewModel.getResultsCountText(),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(start = 16.dp, top = 8.dp),
                                color = AppTheme.colors.secondary,
                                style = AppTheme.typography.caption
                            )
                        }
                    }
                )
            } else {
                // A tap anywhere in this column clears focus, with no ripple because indication is
                // null. The interaction source is remembered so it is not recreated on each
                // recomposition.
                Column(
                    modifier = Modifier
                        .background(AppTheme.colors.background)
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .clickable(
                            interactionSource = remember { SimpleInteractionSource() },
                            indication = null
                        ) { focusManager.clearFocus() }
                ) {
                    // collectAsState subscribes to the recent-searches flow, so the list
                    // recomposes when entries are added, removed or cleared. Tapping an entry
                    // calls onTextChanged but not onSearch, which puts the text in the field
                    // without submitting it.
                    if (viewModel.shouldShowRecent()) {
                        val recentSearches = viewModel.getRecentSearchesFlow().collectAsState().value
                        RecentSearchesView(
                            recentSearches,
                            { viewModel.onTextChanged(it) },
                            viewModel::removeFromRecent,
                            viewModel::clearRecentSearches,
                            Modifier.fillMaxWidth()
                        )
                    }
                    // This runs in both the no-results and recent-searches states, so when recents
                    // are shown the illustration and status message appear beneath the list. The
                    // message comes from getStatusMessage using the current Context, and the hint
                    // flag is the field's focus state.
                    if (viewModel.isNoResultsState() || viewModel.shouldShowRecent()) {
                        emptyStateView(
                            viewModel.getStatusMessage(LocalContext.current),
                            viewModel.isFocused()
                        )
                    }
                }
            }
        }
    }
}
