/*
 * Builds the Read tab: a scrolling home view with a search bar, three subpage buttons, a
 * continue-studying carousel and a filtered lesson list, all wrapped in pull-to-refresh, plus an
 * animated switch to the search screen. ReadTabView reads the view model's isSearching flag, and
 * AnimatedContent picks between ReadContent and searchScreen. Both get the same shared-transition
 * and visibility scopes, so the search box, icon and placeholder can morph between the two
 * screens. The list is fed by the view model's sections and refreshing flows; refresh() runs on a
 * pull and refreshIfStale() when the content enters composition. Carousel actions go through
 * openItem and openContinueStudyingItem. For a locked lesson and an unsubscribed user, the latter
 * opens the subscription activity; otherwise it stores the reading-list session and then navigates
 * to the marquee route.
 */
package app.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ExperimentalSharedTransitionApi
import androidx.compose.animation.SharedTransitionLayout
import androidx.compose.animation.SharedTransitionScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.navigation.navigateToItem
import app.navigation.navigateToSubpage
import app.navigation2.navigateToMarquee
import app.continuestudying.ContinueStudyingCarousel
import app.homescreen.FilteredLessonListView
import ui.components.SubpageNavButton
import ui.modifiers.FadeDirection
import ui.modifiers.faderMask
import ui.navigation.rootNavControllerLocal
import ui.navigation.tabNavControllerLocal
import app.dictionary.views.AppTheme
import app.viewmodels.ReadViewModel
import app.viewmodels.SearchViewModel
import org.pridara.duchinese.models.ContinueStudyingItem
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.SubpageType
import org.pridara.duchinese.models.json.ReadingList
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.services.storage.SessionStore
import org.pridara.duchinese.ui.views.subscription.SubscriptionActivity
import androidx.navigation.NavController
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Main Read tab screen with pull-to-refresh and section layout
 */
@OptIn(ExperimentalSharedTransitionApi::class, ExperimentalMaterial3Api::class)
@Composable
private fun ReadContent(
    sharedTransitionScope: SharedTransitionScope,
    viewModel: ReadViewModel,
    onSearchClick: () -> Unit,
    animatedVisibilityScope: AnimatedVisibilityScope,
    modifier: Modifier = Modifier
) {
    // This scope is tied to ReadContent's composition, so a refresh launched from it is cancelled
    // when this branch leaves composition, for example when the search screen replaces it.
    val coroutineScope = rememberCoroutineScope()
    // collectAsState recomposes the screen whenever the view model emits new sections or a new
    // refreshing flag.
    val items by viewModel.sections.collectAsState()
    val isRefreshing by viewModel.refreshing.collectAsState()

    val context = LocalContext.current
    // Items and continue-study entries open full-screen routes, so they go on the root nav
    // controller.
    val navController = rootNavControllerLocal.current

    // The indicator follows the view model's refreshing flow rather than the onRefresh lambda, so
    // it only hides once the view model reports that refreshing is finished.
    PullToRefreshBox(
        isRefreshing = isRefreshing,
        onRefresh = {
            coroutineScope.launch {
                viewModel.refresh()
            }
        },
        modifier = modifier.fillMaxSize()
    ) {
        // verticalScroll is last in the chain, so the background and the fade mask sit on the
        // fixed viewport instead of scrolling away with the content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.colors.background)
                .faderMask(FadeDirection.TOP)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // The header group uses 8dp spacing, tighter than the outer 16dp between the header,
            // carousel and list.
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    "What to read next?",
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                    color = AppTheme.colors.textPrimary,
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .padding(top = 10.dp)
                )

                /**
                 * Search bar
                 */
                Row (
                    modifier = with(sharedTransitionScope) {
                        // sharedBounds comes first so the whole padded, clipped box is what gets
                        // matched; the "searchBox" key must equal the one on the search screen's
                        // box for the two to pair during the transition.
                        Modifier.sharedBounds(
                            rememberSharedContentState(key = "searchBox"),
                            animatedVisibilityScope = animatedVisibilityScope
                        )
                    }
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(AppTheme.colors.searchField)
                        .clickable(
                            interactionSource = remember { MutableInteractionSource() },
                            indication = null,
                            onClick = onSearchClick
                        )
                        .padding(horizontal = AppTheme.dimens.contentPadding)
                        .height(45.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Search icon
                    Icon(
                        painter = painterResource(2131231266),
                        contentDescription = null,
                        tint = AppTheme.colors.textSecondary,
                        modifier = with(sharedTransitionScope) {
                            // The size is applied before sharedElement, so the matched icon keeps
                            // its 16dp bounds while it animates.
                            Modifier
                                .size(16.dp)
                                .sharedElement(
                                    rememberSharedContentState(key = "searchIcon"),
                                    animatedVisibilityScope = animatedVisibilityScope
                                )
                        }
                    )
                    // One line with an ellipsis keeps the placeholder inside the fixed 45dp bar on
                    // narrow screens.
                    Text(
                        "Search titles, keywords, characters",
                        color = AppTheme.colors.textSecondary,
                        style = AppTheme.typography.body,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = with(sharedTransitionScope) {
                            Modifier.sharedElement(
                                rememberSharedContentState(key = "searchPlaceholder"),
                                animatedVisibilityScope = animatedVisibilityScope
                            )
                        }
                    )
                }

                // Each button has weight 1f, so the three buttons share the row's width equally.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    // Subpages are destinations of the Read tab's graph, so they go on the tab nav
                    // controller, which their back action pops.
                    val subpageNavController = tabNavControllerLocal.current
                    SubpageNavButton(type = SubpageType.STORIES, onClick = { subpageNavController.navigateToSubpage(SubpageType.STORIES) }, modifier = Modifier.weight(1f))
                    SubpageNavButton(type = SubpageType.ARTICLES, onClick = { subpageNavController.navigateToSubpage(SubpageType.ARTICLES) }, modifier = Modifier.weight(1f))
                    SubpageNavButton(type = SubpageType.COURSES, onClick = { subpageNavController.navigateToSubpage(SubpageType.COURSES) }, modifier = Modifier.weight(1f))
                }
            }

            // The view model's continue-studying entries are handed straight to the carousel,
            // which reports deletes, detail taps and study taps back through the three callbacks
            // below.
            val lessons = viewModel.continueStudyingViewModels

            ContinueStudyingCarousel(
                continueStudies = lessons,
                onDelete = { continueStudyingViewModel ->
                    // The ViewModel handles removing the item from the list
                    viewModel.removeContinueStudyingItem(continueStudyingViewModel)
                },
                onShowDetails = { itemModel ->
                    openItem(itemModel, navController)
                },
                onStudy = { item ->
                    openContinueStudyingItem(item, navController, context)
                }
            )

            // showEmpty is true only while a refresh is running and no sections have arrived yet.
            // For example, an empty list that is refreshing gives true, and an empty list after
            // the refresh ends gives false.
            FilteredLessonListView(
                items = items,
                showEmpty = isRefreshing && items.isEmpty(),
                rootNavController = navController
            )
        }
    }
    // Keyed on Unit, this runs each time ReadContent enters composition, including every return
    // from search. The inner launch hands the staleness check to the remembered scope, so it is
    // cancelled along with that scope.
    LaunchedEffect(Unit) {
        coroutineScope.launch {
            viewModel.refreshIfStale()
        }
    }
}

/**
 * Read tab that switches between the read content and the search screen
 */
@OptIn(ExperimentalSharedTransitionApi::class)
@Composable
fun ReadTabView(
    viewModel: ReadViewModel,
    searchViewModel: SearchViewModel,
    modifier: Modifier = Modifier
) {
    // SharedTransitionLayout supplies the SharedTransitionScope that both branches use for their
    // shared elements.
    SharedTransitionLayout(modifier = modifier.fillMaxSize()) {
        // `isSearching` being true shows the search screen. Both branches
        // get the same SharedTransitionLayout and AnimatedContent scopes so their shared elements
        // can pair.
        AnimatedContent(
            targetState = viewModel.isSearching,
            label = "search_transition"
        ) { searching ->
            if (!searching) {
                // The two labelled receivers pass the layout's shared-transition scope and this
                // branch's AnimatedContent visibility scope, which the search bar's shared
                // modifiers need.
                ReadContent(
                    sharedTransitionScope = this@SharedTransitionLayout,
                    viewModel = viewModel,
                    onSearchClick = { viewModel.setSearching(true) },
                    animatedVisibilityScope = this@AnimatedContent
                )
            } else {
                // Dismissing search only flips the read view model's flag back, which makes
                // AnimatedContent animate to the read branch.
                searchScreen(
                    viewModel = searchViewModel,
                    navController = rootNavControllerLocal.current,
                    onDismiss = { viewModel.setSearching(false) },
                    animatedVisibilityScope = this@AnimatedContent,
                    modifier = Modifier.fillMaxSize()
                )
            }
            // Delay clearing until AFTER exit transition completes (300ms)
            LaunchedEffect(searching) {
                // This effect lives inside each branch's content, so it runs when the read branch
                // enters, including the first composition. If that branch leaves composition
                // before the delay ends, the coroutine is cancelled and the search is not cleared.
                if (!searching) {
                    delay(300)
                    searchViewModel.clearSearch()
                }
            }
        }
    }
}

/**
 * Detail taps from the carousel open the item route on the root controller passed in from
 * ReadContent.
 */
private fun openItem(itemModel: ItemModel, navController: NavController) {
    navController.navigateToItem(itemModel)
}

/**
 * Open a continue study item
 */
private fun openContinueStudyingItem(item: ContinueStudyingItem, navController: NavController, context: Context) {
    // Check if the lesson is locked and user is not subscribed
    if (item.suggestedLesson.isLocked && !UserManager.isSubscribed(context)) {
        // Navigate to subscription screen
        val intent = Intent(context, SubscriptionActivity::class.java)
        // The activity is started from the composition's context, and the early return skips both
        // storing the session and the marquee navigation.
        context.startActivity(intent)
        return
    }

    // The session is written before navigating, and only when the lesson is unlocked or the user
    // is subscribed.
    saveSession(item, context)

    // Navigate to the marquee screen
    navController.navigateToMarquee(
        item.toItemModel(),
        openSettings = item.toOpenSettings()
    )
}

/**
 * Writes two store entries only when the session has a collection and a non-empty document list;
 * in every other case nothing is written.
 */
private fun saveSession(item: ContinueStudyingItem, context: Context) {
    // Save the session

    val studySession = item.session

    // The null check on the collection lets it be passed to ReadingList.readingList as a non-null
    // value.
    val collection = studySession.collection

    if (collection != null) {
        val parentDocuments = studySession.collectionDocuments

        // A collection with a null or empty document list writes nothing, so a one-lesson session
        // leaves the store as it was.
        if (parentDocuments != null && parentDocuments.isNotEmpty()) {
            // The reading list gets a fresh ArrayList copy of the documents together with the
            // session's current index into that list.
            SessionStore.getInstance(context).save(
                SessionStore.Entry.ReadingList,
                ReadingList.readingList(
                    collection,
                    ArrayList(parentDocuments), studySession.collectionDocumentIndex
                )
            )
            // The same documents are also stored on their own under ParentCollectionDocuments,
            // passed as the session's list itself rather than the copy.
            SessionStore.getInstance(context).save(
                SessionStore.Entry.ParentCollectionDocuments,
                parentDocuments
            )
        }
    }
}
