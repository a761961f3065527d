/*
 * Draws the onboarding intro screen: a full-screen box holding a horizontal pager of the intro
 * pages, a page indicator, and a start button that calls onContinue. Pager makes one page per enum
 * constant in declaration order. Through a LaunchedEffect, Pager passes each change of the current
 * page after the first to PageNumberLogger. Each page shows a cover image above a title and a
 * description, whose resources come from the three extension properties at the end. A new enum
 * constant therefore needs a branch in each of their exhaustive when expressions, or the file does
 * not compile.
 */
package onboarding.intro

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import components.PrimaryButton
import app.compose.SizeMode
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.marquee.SimplePageIndicator
import app.dictionary.views.AppTheme

/**
 * The opt-in is required for testTagsAsResourceId, which the compose UI library marks
 * experimental.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun SlideView(
    onContinue: () -> Unit = {},
) {
    // Background comes before systemBarsPadding, so the colour fills the whole screen behind the
    // system bars while the content is inset.
    Box(
        modifier = Modifier
            .background(AppTheme.colors.backgroundPrimary)
            .fillMaxSize()
            .systemBarsPadding()
            .semantics {
                // Exposes test tags such as the start button's to UI tests.
                testTagsAsResourceId = true
            },
        contentAlignment = Alignment.Center,
    ) {
        Column {
            // weight(1f) gives the pager all the height the button leaves over, which keeps the
            // button pinned to the bottom.
            Pager(
                modifier = Modifier.weight(1f)
            )
            PrimaryButton(
                modifier = Modifier
                    .padding(horizontal = AppTheme.spacing.screenHorizontal)
                    .padding(bottom = AppTheme.spacing.screenBottom),
                text = stringResource(R.string.onboarding_intro_start_button_text),
                testTag = "onboarding:start",
                sizeMode = SizeMode.BIG,
                onClick = onContinue,
            )
        }
    }
}

@Composable
fun Pager(
    modifier: Modifier = Modifier,
) {
    // Pager index i shows pages[i], so with four constants indices 0..3 map to
    // BIG_LIBRARY..EXPAND_VOCABULARY.
    val pages = OnboardingIntroPage.values()

    val pagerState = rememberPagerState(
        pageCount = { pages.size },
    )

    // Keyed on pagerState, so the collector restarts only if a different state object is
    // remembered.
    LaunchedEffect(pagerState) {
        // snapshotFlow emits the starting page 0 at once. drop(1) discards it, so opening the
        // screen logs nothing. A swipe from page 0 to 1 emits 1, which is reported as slide 2.
        snapshotFlow { pagerState.currentPage }
            .distinctUntilChanged()
            .drop(1)
            .collect(PageNumberLogger)
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Weighted so the pager takes the column's spare height after the indicator and spacer.
        HorizontalPager(
            state = pagerState,
            modifier = Modifier.weight(1f),
        ) { page -> PageItem(pages[page]) }

        SimplePageIndicator(
            pagerState = pagerState,
            pageCount = pages.size,
            unselectedColor = AppTheme.colors.pageIndicator,
            selectedColor = AppTheme.colors.pageIndicatorSelected,
        )

        // Although the spacer has zero height, spacedBy still puts a 10dp gap before it, which
        // adds space below the indicator.
        Spacer(modifier = Modifier.height(0.dp))
    }
}

@Composable
fun PageItem(page: OnboardingIntroPage) {
    Column(
        modifier = Modifier.fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // weight(1f) gives the image the height the text block leaves. Its width is capped by the
        // dimension resource, and ContentScale.Inside only scales the drawable down, never up.
        Image(
            painter = painterResource(page.coverImageResId),
            contentDescription = null,
            modifier = Modifier
                .weight(1f)
                .aspectRatio(0.847058824f)
                .align(Alignment.CenterHorizontally)
                .widthIn(max = dimensionResource(R.dimen.onboarding_intro_cover_max_width)),
            contentScale = ContentScale.Inside,
        )

        // wrapContentHeight keeps the text block at its natural height so the image gets the rest.
        Column(
            modifier = Modifier.wrapContentHeight().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The explicit lineHeight takes precedence over the one in the typography style.
            PageItemText(page.titleResId, AppTheme.typography.title, lineHeight = 36.sp)
            PageItemText(page.descriptionResId, AppTheme.typography.body, lineHeight = 22.5.sp)
        }
    }
}

@Composable
fun PageItemText(
    @StringRes textResId: Int,
    style: TextStyle,
    lineHeight: TextUnit,
) {
    // The explicit fontWeight and colour override whatever the passed style sets.
    Text(
        text = stringResource(textResId),
        modifier = Modifier.fillMaxWidth(),
        color = AppTheme.colors.textPrimary,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
        lineHeight = lineHeight,
        style = style,
    )
}

/**
 * Exhaustive when with no else branch, so every constant must map to a drawable.
 */
@get:DrawableRes
val OnboardingIntroPage.coverImageResId: Int
    get() = when (this) {
        OnboardingIntroPage.BIG_LIBRARY -> R.drawable.onboarding_intro_page_1
        OnboardingIntroPage.BUILT_IN_DICTIONARY -> R.drawable.onboarding_intro_page_2
        OnboardingIntroPage.AUDIOBOOK_MODE -> R.drawable.onboarding_intro_page_3
        OnboardingIntroPage.EXPAND_VOCABULARY -> R.drawable.onboarding_intro_page_4
    }

@get:StringRes
val OnboardingIntroPage.titleResId: Int
    get() = when (this) {
        OnboardingIntroPage.BIG_LIBRARY -> R.string.onboarding_intro_page_1_title
        OnboardingIntroPage.BUILT_IN_DICTIONARY -> R.string.onboarding_intro_page_2_title
        OnboardingIntroPage.AUDIOBOOK_MODE -> R.string.onboarding_intro_page_3_title
        OnboardingIntroPage.EXPAND_VOCABULARY -> R.string.onboarding_intro_page_4_title
    }

@get:StringRes
val OnboardingIntroPage.descriptionResId: Int
    get() = when (this) {
        OnboardingIntroPage.BIG_LIBRARY -> R.string.onboarding_intro_page_1_description
        OnboardingIntroPage.BUILT_IN_DICTIONARY -> R.string.onboarding_intro_page_2_description
        OnboardingIntroPage.AUDIOBOOK_MODE -> R.string.onboarding_intro_page_3_description
        OnboardingIntroPage.EXPAND_VOCABULARY -> R.string.onboarding_intro_page_4_description
    }
