/*
 * Renders a lesson's detail screen from the view model's state flow, showing a loading spinner, an
 * error panel with an OK button, or the lesson content, in that order of precedence. The content
 * has a header image, a tab bar and the body of the selected tab, which is held in local
 * remembered state and drives tab-open analytics. Taps on bookmark, download, mark-read and the
 * navigation buttons go back to the view model or out through onContentClick, with premium checks
 * deciding which. The reading tab overlays navigation buttons on the scrolling column. Keyword
 * taps can open the dictionary through openDictionary, which serialises the word into the
 * activity's intent.
 */
package app.lesson.details

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import app.content2.Analytics
import app.content2.JsonMapper
import app.content2.Source
import app.dictionary.views.AppTheme
import app.ui.image.LessonHeaderImage
import app.resources.ReleaseFlags
import app.compose.primaryButton
import app.compose.TopBar
import ui.navigation.rootNavController
import widgets.LoadingIndicator
import org.pridara.duchinese.R
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.json.KeywordItem
import org.pridara.duchinese.models.marquee.MarqueeWord
import org.pridara.duchinese.models.marquee.MarqueeWord2
import org.pridara.duchinese.ui.views.GrammarActivity
import org.pridara.duchinese.ui.views.dictionary.DictionaryActivity

@Composable
fun LessonDetailsView(
    viewModel: LessonDetailViewModel,
    onBackClick: () -> Unit,
    onContentClick: (ContentType) -> Unit = {},
) {
    val state by viewModel.state.collectAsState()
    val context = LocalContext.current
    val navController = rootNavController
    // The selected tab is local to this composable, so it starts on READING each time the screen
    // enters composition again.
    var mode by remember {
        mutableStateOf(LessonTab.READING)
    }
    // Starts true and flips to false after a vote, so isVoted below is false until the user votes;
    // being remembered, it resets whenever the screen leaves composition.
    var isKeywordsDialogVisible by remember { mutableStateOf(true) }
    val scope = rememberCoroutineScope()
    val shouldExposeHskLevel = AppPreferences.requireInstance().isHskEnabled()

    // Reruns whenever the tab changes, including the first composition on READING, which logs
    // nothing. The flag reflects the state at that moment, so a keywords or grammar state that is
    // still loading is logged as not empty.
    LaunchedEffect(mode) {
        when (mode) {
            LessonTab.KEYWORDS ->
                Analytics.logLessonOverviewKeywordsTabOpened(
                    state.keywordsState is LessonKeywordsState.Empty,
                )
            LessonTab.GRAMMAR ->
                Analytics.logLessonOverviewGrammarTabOpened(
                    state.grammarState is GrammarState.Empty,
                )
            else -> {}
        }
    }

    Scaffold(
        topBar = {
            TopBar(
                title = state.title,
                back = onBackClick,
            )
        },
    ) { contentPadding ->

        Box(
            modifier =
                Modifier
                    .background(AppTheme.colors.background)
                    .fillMaxSize()
                    .padding(contentPadding),
        ) {
            // Loading wins over an error, and the content branch is reached only when neither
            // applies.
            if (state.loading) {
                LoadingIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (state.errorMessage != null) {
                Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .padding(16.dp),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        text = state.errorMessage ?: "error_loading_lesson",
                        color = AppTheme.colors.textPrimary,
                        textAlign = TextAlign.Center,
                        style = AppTheme.typography.body,
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The OK button pops the root navigation controller directly rather than
                    // calling onBackClick.
                    primaryButton(
                        text = stringResource(id = R.string.generic_ok),
                        onClick = { navController.popBackStack() },
                    )
                }
            } else {
                // Keyed on the document identifier, so the preview is logged once per lesson
                // shown, not on every recomposition; nothing is logged while the document is null.
                state.document?.let { document ->
                    LaunchedEffect(document.identifier) {
                        Analytics.logViewPreview(
                            document.identifier,
                            document.level,
                            state.source,
                        )
                    }
                }

                // The outer Box lets the navigation buttons sit over the scrolling column, which
                // is why the reading tab adds 200 dp of bottom padding so its last content can
                // scroll above them.
                Box(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    Column(
                        modifier =
                            Modifier
                                .verticalScroll(rememberScrollState())
                                .padding(
                                    bottom = if (mode == LessonTab.READING) 200.dp else 24.dp,
                                ),
                        horizontalAlignment = Alignment.Start,
                    ) {
                        LessonHeaderImage(
                            itemModel = state.itemModel,
                        )
                        // Tab bar
                        LessonTabBar(
                            selectedTab = mode,
                            onTabSelected = { mode = it },
                            modifier = Modifier.padding(bottom = 24.dp),
                            highlightedTabs =
                                buildSet {
                                    // A tab is marked only once its content has loaded
                                    // successfully. Loading, empty and failed states leave it plain.
                                    if (state.keywordsState is LessonKeywordsState.Success) add(LessonTab.KEYWORDS)
                                    if (state.grammarState is GrammarState.Success) add(LessonTab.GRAMMAR)
                                },
                        )

                        // Main content of the selected tab
                        when (mode) {
                            LessonTab.READING -> {
                                // Subscription and collection flags are read from the view model
                                // on each recomposition rather than taken from the collected
                                // state.
                                ReadingTabContent(
                                    uiState = state,
                                    showActions = viewModel.isShowBookmarkAndDownload(),
                                    showDownload = viewModel.isUserSubscribed(),
                                    showParentCollection = viewModel.hasParentCollection(),
                                    parentCollectionTypeName = viewModel.getOriginDescription(),
                                    onBookmarkClick = { viewModel.toggleBookmark() },
                                    onDownloadClick = {
                                        if (viewModel.isUserSubscribed()) {
                                            // The subscription is checked again at click time, so
                                            // a subscribed user toggles the download and anyone
                                            // else gets the premium download dialog instead.
                                            viewModel.toggleDownload()
                                        } else {
                                            onContentClick(ContentType.PremiumDownloadDialog)
                                        }
                                    },
                                    onMarkReadClick = {
                                        if (viewModel.isUserSubscribed() || !state.locked) {
                                            // Mark-read is allowed for subscribers or for any
                                            // unlocked lesson; for example, an unsubscribed user
                                            // on a locked lesson is sent to the premium dialog.
                                            viewModel.toggleMarkRead()
                                        } else {
                                            onContentClick(ContentType.PremiumDialog)
                                        }
                                    },
                                    onCollectionClick = { onContentClick(ContentType.Collection) },
                                    onPartnerBannerClick = { onContentClick(ContentType.PartnerBanner) },
                                )
                            }
                            // Keywords get their own state object, so this tab can still be
                            // loading or empty while the reading tab already shows content.
                            LessonTab.KEYWORDS -> {
                                KeywordsTabContent(
                                    state = state.keywordsState,
                                    onKeywordClick =
                                        if (ReleaseFlags.isStable) {
                                            { openDictionary(it, context) }
                                        } else {
                                            // Outside a stable release no click handler is passed,
                                            // so keyword taps never reach openDictionary there.
                                            null
                                        },
                                    onVoteForKeywordsClick = {
                                        Toast.makeText(context, R.string.thanks_lets_add_keywords_to_this_lesson, Toast.LENGTH_SHORT).show()
                                        Analytics.logLessonOverviewVotedForKeywords()
                                        // Hide the vote prompt shortly after the user voted
                                        scope.launch {
                                            // Each tap shows the toast and logs the vote
                                            // immediately, while the flag changes only after half
                                            // a second; the coroutine runs in the composition's
                                            // scope and is cancelled if the screen leaves before
                                            // it finishes.
                                            delay(500)
                                            isKeywordsDialogVisible = false
                                        }
                                    },
                                    isVoted = !isKeywordsDialogVisible,
                                )
                            }
                            // A grammar tap starts the grammar activity for that item's slug,
                            // tagged with the lesson-overview source.
                            LessonTab.GRAMMAR -> {
                                GrammarTabContent(
                                    state = state.grammarState,
                                    onGrammarClick = { grammarItem ->
                                        context.startActivity(
                                            GrammarActivity.newIntent(
                                                context = context,
                                                slug = grammarItem.slug,
                                                grammarSource = Source.LESSON_OVERVIEW,
                                            ),
                                        )
                                    },
                                )
                            }
                        }
                    }

                    // Navigation Buttons (only for reading mode)
                    if (mode == LessonTab.READING) {
                        // The buttons are enabled only for subscribers, and the bookmark is shown
                        // only for locked lessons. For a locked lesson a Document action becomes
                        // PremiumDialog; every other action, and Document on an unlocked lesson,
                        // passes through unchanged.
                        navigationButtons(
                            modifier = Modifier.align(Alignment.BottomCenter),
                            enabled = viewModel.isUserSubscribed(),
                            showBookmark = state.locked,
                            // A locked lesson's Read opens the premium dialog, as its mark-read does.
                            onAction = { if (it == ContentType.Document && state.locked) onContentClick(ContentType.PremiumDialog) else onContentClick(it) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds a word model from a keyword, serialises it to JSON in the dictionary activity's intent,
 * logs the event and starts the activity. Stable builds use the MarqueeWord2 shape with hanzi,
 * pinyin and HSK level; other builds use the MarqueeWord shape with text, furigana and a
 * JLPT-derived level.
 */
fun openDictionary(word: KeywordItem, context: Context) {
    // The HSK preference decides the traditional-character flag in the stable model and
    // useComplexScript in the other one.
    val useComplexScript = AppPreferences.requireInstance().isHskEnabled()
    val intent =
        Intent(context, DictionaryActivity::class.java).apply {
            val isProduction = ReleaseFlags.isStable

            val marqueeWord =
                if (isProduction) {
                    // Missing simplified or traditional hanzi become empty strings and a missing
                    // HSK level becomes 0, so the model never carries nulls for those fields.
                    MarqueeWord2(
                        scHanzi = word.scHanzi.orEmpty(),
                        tcHanzi = word.tcHanzi.orEmpty(),
                        useTcHanzi = useComplexScript,
                        pinyin = word.pinyin,
                        meaning = word.meaning,
                        hskLevel = word.hsk ?: 0,
                        0.0f,
                        false,
                        false,
                        null,
                        false,
                    )
                } else {
                    // A missing JLPT value is passed to fromNumber as 0, and the keyword's single
                    // furigana value fills both furigana dictionaries.
                    MarqueeWord(
                        text = word.text.orEmpty(),
                        meaning = word.meaning,
                        level = CoreWord.Level.fromNumber(word.jlpt ?: 0),
                        false,
                        false,
                        null,
                        lemmaKanji = null,
                        furiganaLemmaDict = word.furigana,
                        furiganaTextDict = word.furigana,
                        accent = null,
                        dictionaryId = null,
                        useComplexScript = useComplexScript,
                    )
                }

            // The word travels as a JSON string under the activity's extra key, so both model
            // shapes must be serialisable by the shared object mapper.
            putExtra(
                DictionaryActivity.marqueeWordStateExtra,
                JsonMapper.objectMapper().writeValueAsString(marqueeWord),
            )
        }
    // The open is logged before the activity starts, so the event is recorded even if starting the
    // activity fails.
    Analytics.logWordDetailsOpened(Source.LESSON_OVERVIEW)
    context.startActivity(intent)
}
