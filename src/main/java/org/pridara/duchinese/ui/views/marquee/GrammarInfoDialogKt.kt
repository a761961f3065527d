/*
 * Shows a modal introduction to a grammar-highlighting feature as a three-page swipeable carousel
 * inside a Compose dialog. GrammarInfoDialog owns a visibility flag and a single dismiss callback.
 * That callback is wired to the dialog's dismiss request and the close icon, and is also passed
 * through CarouselView to the last page's button. Each of these paths hides the dialog and records
 * the change through UserManager. CarouselView drives a HorizontalPager whose page index picks
 * Page1, Page2 or Page3, and SimplePageIndicator reads the same PagerState to mark the current
 * dot. setGrammarInfoContent lets a ComposeView host the whole dialog.
 */
package org.pridara.duchinese.ui.views.marquee

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import components.AppButton
import components.ContentContainer
import app.compose.SizeMode
import org.pridara.duchinese.R
import org.pridara.duchinese.models.UserManager
import app.dictionary.views.AppTheme

@Composable
fun GrammarInfoDialog() {
    val context = LocalContext.current
    // Starts true, so the dialog is visible on the first composition; nothing in this file sets it
    // back to true once dismissed.
    val showDialog = remember { mutableStateOf(true) }

    // Remembered so the same lambda instance reaches the Dialog, the close icon and the carousel
    // on every recomposition; it captures the context from the first composition.
    val dismissDialog: () -> Unit = remember {
        {
            // Hiding happens before the UserManager call, so the dialog leaves the composition
            // even if that call is slow.
            showDialog.value = false
            val userManager = UserManager.getInstance(context)
            // Passes false to the UserManager for this context; what that stored flag controls is
            // decided outside this file.
            userManager.setGrammarInfoShown(false)
        }
    }

    if (showDialog.value) {
        // Back press and outside taps are turned off, so the user can only leave through the close
        // icon or the button on the last page.
        Dialog(
            onDismissRequest = dismissDialog,
            properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false)
        ) {
            // Alignment.End places the close icon at the right edge of the rounded background.
            Column(
                modifier = Modifier
                    .background(AppTheme.colors.background, RoundedCornerShape(AppTheme.dimens.cornerRadius)),
                horizontalAlignment = Alignment.End,
                content = {
                    IconButton(onClick = dismissDialog) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                    CarouselView(dismissDialog)
                }
            )
        }
    }
}

@Composable
fun CarouselView(onClose: () -> Unit) {
    // The count of 3 must stay in step with the when branches below and the count given to
    // SimplePageIndicator, or dots and pages will no longer match.
    val pagerState = rememberPagerState(pageCount = { 3 })

    // The outer scroll lets the capped pager plus the indicator still be reached on short screens.
    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState()),
        content = {
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .heightIn(max = 460.dp)
            ) { page ->
                when (page) {
                    // Pages 0 and 1 are fixed; the else branch covers page 2, so any added page
                    // would also render Page3 unless a branch is added.
                    0 -> Page1()
                    1 -> Page2()
                    else -> Page3(onClose)
                }
            }

            SimplePageIndicator(pagerState, 3)

            Spacer(modifier = Modifier.height(16.dp))
        }
    )
}

@Composable
fun Page1() {
    // fillMaxHeight makes the page use the full height the pager gives it, up to the 460dp cap.
    Column(
        modifier = Modifier
            .padding(horizontal = AppTheme.dimens.horizontalPadding)
            .fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing),
        content = {
            Image(
                painter = painterResource(id = R.drawable.grammar_info_icon_intro),
                contentDescription = "",
                modifier = Modifier.fillMaxWidth(),
                contentScale = ContentScale.Inside
            )
            Text(
                text = "Grammar Feature is here!",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 8.dp),
                color = AppTheme.colors.text,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.headline
            )
            Text(
                text = buildAnnotatedString {
                    // Builds "Starting with HSK 1-3 grammar points" with only "HSK 1-3 " in bold.
                    append("Starting with ")
                    withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                        // The trailing space sits inside the bold span so the next plain word is
                        // not joined to it.
                        append("HSK 1-3 ")
                    }
                    append("grammar points")
                },
                color = AppTheme.colors.text,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.title
            )
        }
    )
}

@Composable
fun Page2() {
    // Unlike the other pages, the body text sits in its own scrollable column with a separate
    // scroll state, so long text can scroll inside the page.
    Column(
        modifier = Modifier
            .padding(horizontal = AppTheme.dimens.horizontalPadding)
            .fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing),
        content = {
            Image(
                painter = painterResource(id = R.drawable.grammar_info_icon_highlights),
                contentDescription = "",
                contentScale = ContentScale.FillWidth
            )
            Text(
                text = "Highlights tailored to each level",
                modifier = Modifier
                    .padding(16.dp)
                    .fillMaxWidth(),
                color = AppTheme.colors.text,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.title
            )
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing),
                content = {
                    Text(
                        text = "Only the grammar points at the content's level and above will be highlighted.\n\nWords with grammar points will display an extra button in the pop-up menu.",
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp),
                        color = AppTheme.colors.text,
                        textAlign = TextAlign.Start,
                        style = AppTheme.typography.body
                    )
                }
            )
        }
    )
}

@Composable
fun Page3(onClose: () -> Unit) {
    // CenterHorizontally centers the image, both texts and the button; the weighted spacer below
    // only works because the column fills the pager's height.
    Column(
        modifier = Modifier
            .padding(horizontal = AppTheme.dimens.horizontalPadding)
            .fillMaxHeight(),
        verticalArrangement = Arrangement.spacedBy(AppTheme.dimens.spacing),
        horizontalAlignment = Alignment.CenterHorizontally,
        content = {
            Image(
                painter = painterResource(id = R.drawable.grammar_info_icon_toggle),
                contentDescription = ""
            )
            Text(
                "Toggle highlight on/off",
                color = AppTheme.colors.text,
                textAlign = TextAlign.Center,
                style = AppTheme.typography.title
            )
            Text(
                "You can always turn the highlights on/off in the Reading Screen settings menu in the bottom right corner.",
                color = AppTheme.colors.text,
                textAlign = TextAlign.Start,
                style = AppTheme.typography.body
            )

            // Pushes the button to the bottom of the page
            Spacer(modifier = Modifier.weight(1f))

            AppButton(
                onClick = onClose,
                text = "Give it a try!",
                size = SizeMode.BIG
            )
        }
    )
}

/**
 * Draws one 10dp circle for each index from 0 until pageCount, coloring only the one equal to
 * pagerState.currentPage with selectedColor. For example, with pageCount 3 and currentPage 1, the
 * middle dot is selected. A pageCount of 0 gives an empty row, and the defaults come from AppTheme
 * at the call site.
 */
@Composable
fun SimplePageIndicator(
    pagerState: PagerState,
    pageCount: Int,
    selectedColor: Color = AppTheme.colors.indicatorSelected,
    unselectedColor: Color = AppTheme.colors.indicatorUnselected
) {
    ContentContainer {
        Row(
            modifier = Modifier
                .padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = {
                for (i in 0 until pageCount) {
                    // Each Box has no content, so the size and circular background alone make the
                    // dot.
                    Box(
                        modifier = Modifier
                            .size(10.dp)
                            .background(
                                color = if (pagerState.currentPage == i) selectedColor else unselectedColor,
                                shape = CircleShape
                            )
                    )
                }
            }
        )
    }
}

/**
 * Extension so a view-based screen can host the dialog; calling it replaces whatever content the
 * ComposeView already had.
 */
fun ComposeView.setGrammarInfoContent() {
    setContent {
        GrammarInfoDialog()
    }
}
