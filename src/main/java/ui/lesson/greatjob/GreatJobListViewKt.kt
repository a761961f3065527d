/*
 * Shows a screen of words grouped into sections, where a tap either opens the dictionary screen
 * for that word or, in save mode, selects words to save. GreatJobListView reads the savable count,
 * the sections, the confirm-dialog flag and the save-mode flag from SaveWordsViewModel. It stacks
 * the lazy list, an animated save button and a message overlay in a bottom-aligned Box under a top
 * bar with a Save/Cancel button. Item and header taps go back to the view model's select and
 * deselect methods, or to openDictionary when save mode is off. Apart from scaffold and scroll
 * state, all state lives in the view model, and changes to it drive recomposition.
 */
package ui.lesson.greatjob

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.dictionary.DictionaryActivity
import org.pridara.duchinese.viewModel.greatJob.MatchingWord
import app.savewords.SaveWordsViewModel
import app.savewords.ReadSectionViewModel
import app.savewords.ReadWordViewModel
import db.MarqueeDocument
import app.content2.Analytics
import app.content2.JsonMapper
import app.compose.ActionDialog
import app.compose.SizeMode
import app.compose.primaryButton
import app.compose.TopBar
import app.dictionary.views.AppTheme
import words.MatchingWordView
import com.fasterxml.jackson.core.JsonProcessingException

/**
 * Starts DictionaryActivity for one word. If the word has a crWord, only its dbId is sent.
 * Otherwise the word and the document are serialized to JSON with the shared Jackson mapper and
 * sent as string extras. If Jackson throws JsonProcessingException, or the word JSON is empty, the
 * function returns early and neither logs analytics nor starts the activity.
 */
fun openDictionary(
    word: MatchingWord,
    listType: SaveWordsViewModel.WordListType,
    marqueeDocument: MarqueeDocument,
    context: Context,
) {
    val dictionaryIntent = Intent(context, DictionaryActivity::class.java)
    if (word.crWord != null) {
        dictionaryIntent.putExtra(DictionaryActivity.wordIdExtra, word.crWord!!.dbId)
    } else {
        val mwJson: String?
        val documentJson: String?
        try {
            mwJson = JsonMapper.mapper().writeValueAsString(word)
            documentJson = JsonMapper.mapper().writeValueAsString(marqueeDocument)
        } catch (e: JsonProcessingException) {
            return
        }
        // Only the word JSON is checked for emptiness; the document JSON is attached as it is.
        if (TextUtils.isEmpty(mwJson)) return
        dictionaryIntent.putExtra(DictionaryActivity.matchingWordExtra, mwJson)
        dictionaryIntent.putExtra(DictionaryActivity.documentExtra, documentJson)
    }

    // Runs only after whichever branch was taken has filled the intent, so an early return above
    // leaves no analytics event.
    Analytics.logWordDetailsOpened(listType.source)
    context.startActivity(
        dictionaryIntent,
    )
}

@Composable
fun GreatJobListView(
    viewModel: SaveWordsViewModel
) {
    val scaffoldState = rememberScaffoldState()
    val context = LocalContext.current

    // remember keeps the view model's state holders from the first composition. Reading their
    // .value later still subscribes to changes, so updates made by the view model recompose this
    // screen.
    val savableCount = remember { viewModel.savableCount }
    val sections = remember { viewModel.sections }
    val confirmSaveShown = remember { viewModel.confirmSaveShown }
    val saveState = remember { viewModel.saveEnabledState }

    // The delegated read makes this composable recompose whenever the confirm flag flips.
    val showConfirm by confirmSaveShown

    if (showConfirm) {
        // The dialog is composed only while confirmSaveShown is true, and it receives that same state
        // object as its visibility.
        ActionDialog(
            show = viewModel.confirmSaveShown,
            title = "Confirm Save",
            message = viewModel.saveDialogMessage,
            confirmAction = { viewModel.saveSelected() },
        )
    }

    // The savable count is used as a LazyColumn item index, and that index counts section headers
    // and spacer items as well as words. A null value means no scroll.
    val currentIndex = savableCount.value
    val lazyListState = rememberLazyListState()
    // Scroll down to the requested item unless the list is already past it
    LaunchedEffect(currentIndex) {
        if (currentIndex != null) {
            // Falls back to 0 when nothing is laid out yet, so any positive index scrolls.
            // Example: first visible item 3 and currentIndex 10 scrolls to item 10; first visible
            // item 12 with currentIndex 10 leaves the list where it is.
            val currentVisible = lazyListState.layoutInfo.visibleItemsInfo.firstOrNull()?.index ?: 0
            if (currentVisible < currentIndex) {
                lazyListState.scrollToItem(currentIndex)
            }
        }
    }

    Scaffold(
        scaffoldState = scaffoldState,
        topBar = {
            TopBar(
                title = viewModel.listType.label,
                back = {
                    (context as? Activity)?.finish()
                },
                content = {
                    SaveButton(
                        {
                            // The button below shows "Cancel" while saveState is true and "Save"
                            // with an add icon while it is false.
                            viewModel.updateSaveState()
                        },
                        saveState.value,
                    )
                }
            )
        },
        backgroundColor = AppTheme.colors.background,
        content = { paddingValues ->
            Box(
                contentAlignment = Alignment.BottomCenter
            ) {
                // Later Box children draw over earlier ones, so the save button and the message
                // overlay sit above the list. The Box's BottomCenter alignment pins the save
                // button to the bottom edge.
                list(
                    lazyListState,
                    viewModel,
                    context,
                    sections,
                    saveState,
                    paddingValues
                )
                saveButton(viewModel)
                hud(viewModel)
            }

        }
    )


}

/**
 * While savedMessageState is true, fades in a dark rounded label with savedMessage. The two
 * equal-weight spacers in a full-height column center the label vertically over the whole screen.
 */
@Composable
private fun hud(viewModel: SaveWordsViewModel) {
    AnimatedVisibility(
        visible = viewModel.savedMessageState.value,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .fillMaxHeight(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(Modifier.weight(1f))
            Text(
                modifier = Modifier
                    .background(
                        Color.Black.copy(alpha = 0.85f),
                        RoundedCornerShape(AppTheme.dimens.largeCorner)
                    )
                    .padding(12.dp),
                text = viewModel.savedMessage,
                color = Color.White,
            )
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Each section adds three kinds of items in order: an unkeyed header, one item per word keyed by
 * word.id, and an unkeyed trailing spacer. Word ids must be unique across all sections, because
 * LazyColumn does not accept duplicate keys.
 */
@Composable
private fun list(
    lazyListState: LazyListState,
    viewModel: SaveWordsViewModel,
    context: Context,
    sections: MutableState<List<ReadSectionViewModel>>,
    saveState: MutableState<Boolean>,
    paddingValues: PaddingValues
) {
    LazyColumn(
        modifier = Modifier.Companion
            .fillMaxHeight()
            .padding(paddingValues)
            .padding(horizontal = AppTheme.dimens.screenPadding),
        state = lazyListState
    ) {
        for (section in sections.value) {
            item {
                // Select-all is offered only in save mode and only for savable sections. The
                // callback's flag is the state the user asked for, not the current one.
                SectionHeader(
                    section = section,
                    visible = saveState.value && section.savable,
                    allSelected = viewModel.isSectionSelected(section),
                    onClick = { selected ->
                        if (selected) {
                            viewModel.selectSection(section)
                        } else {
                            viewModel.deselectSection(section)
                        }
                    }
                )
            }
            // isFirst and isLast let ItemView round only the ends of a section's group. With three
            // words, index 0 gets top corners, index 2 gets bottom corners and index 1 stays
            // square. A single word gets both.
            for ((index, word) in section.words.withIndex()) {
                item(key = word.id) {
                    ItemView(
                        word = word,
                        selectable = saveState.value && section.savable,
                        selected = viewModel.isWordSelected(word),
                        isFirst = index == 0,
                        isLast = index == section.words.lastIndex,
                        onClick = { selected ->
                            if (saveState.value && section.savable) {
                                // In save mode on a savable section, a tap sets the word to the
                                // opposite of its current selection, as computed by ItemView.
                                if (selected) {
                                    viewModel.selectWord(word)
                                } else {
                                    viewModel.deselectWord(word)
                                }
                            } else if (!saveState.value) {
                                // Reached only when save mode is off. In save mode, a tap on a
                                // word in a non-savable section does nothing.
                                openDictionary(
                                    word.matchingWord,
                                    viewModel.listType,
                                    viewModel.document,
                                    context
                                )
                            }
                        },
                    )
                }
            }
            item {
                // Savable sections end with a 100dp gap and the others with 16dp, so section
                // spacing differs by savability.
                Spacer(Modifier.height(if (section.savable) 100.dp else 16.dp))
            }
        }
    }
}

/**
 * Shown only while canSave() is true. The slide offset lambda returns the full height, so over
 * 200ms the button slides in from entirely below its resting place and slides back out the same
 * way.
 */
@Composable
private fun saveButton(
    viewModel: SaveWordsViewModel
) {
    AnimatedVisibility(
        visible = viewModel.canSave(),
        enter = slideInVertically(animationSpec = tween(200)) { it },
        exit = slideOutVertically(animationSpec = tween(200)) { it }
    ) {
        primaryButton(
            modifier = Modifier
                .padding(
                    horizontal = AppTheme.dimens.screenPadding,
                    vertical = AppTheme.dimens.verticalPadding
                ),
            text = "Save to flashcards",
            iconRes = R.drawable.ic_flashcards,
            onClick = { viewModel.onSaveClicked() },
            sizeMode = SizeMode.BIG
        )
    }
}

/**
 * Top-bar toggle drawn with a transparent background and no elevation, so only its icon and text
 * show. cancelMode true shows just "Cancel"; false shows an add icon and "Save". The action is
 * passed through unchanged.
 */
@Composable
fun SaveButton(
    action: () -> Unit,
    cancelMode: Boolean
) {
    Button(
        modifier = Modifier
            .fillMaxHeight()
            .clip(RoundedCornerShape(AppTheme.dimens.cornerRadius)),
        elevation = ButtonDefaults.elevation(defaultElevation = 0.dp, pressedElevation = 0.dp),
        colors = ButtonDefaults.buttonColors(backgroundColor = Color.Transparent),
        onClick = action
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            if (!cancelMode)
                Image(
                    painter = painterResource(R.drawable.ic_add),
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    colorFilter = ColorFilter.tint(AppTheme.colors.onPrimary),
                )
            Text(
                text = if (cancelMode) "Cancel" else "Save",
                color = AppTheme.colors.onPrimary,
                style = AppTheme.typography.body
            )
        }

    }
}

/**
 * The SELECT ALL / DESELECT ALL text animates in and out with visible. A click sends !allSelected,
 * so the caller selects the section when not all of it is selected and deselects it otherwise.
 */
@Composable
fun SectionHeader(
    section: ReadSectionViewModel,
    visible: Boolean,
    allSelected: Boolean,
    onClick: (Boolean) -> Unit,
) {
    Row(
        modifier = Modifier.Companion
            .padding(horizontal = 8.dp)
            .padding(top = 24.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AnimatedVisibility(visible = visible) {
            Text(
                text = if (allSelected) "DESELECT ALL" else "SELECT ALL",
                modifier = Modifier
                    .padding(end = 16.dp)
                    .clickable { onClick(!allSelected) },
                color = AppTheme.colors.primary,
                fontWeight = FontWeight.SemiBold,
                style = AppTheme.typography.body,
            )

        }

        Text(
            text = section.label,
            color = AppTheme.colors.text,
            fontWeight = FontWeight.SemiBold,
            style = AppTheme.typography.body,
        )
    }
}

/**
 * One word row. A click always reports !selected, and the caller decides whether that means
 * selecting or opening the dictionary. While selectable, a check circle shows on the left, filled
 * with a check mark when selected. While not selectable, a right arrow shows instead, so at rest
 * only one of the two is visible.
 */
@Composable
fun ItemView(
    word: ReadWordViewModel,
    selectable: Boolean,
    selected: Boolean,
    isFirst: Boolean = true,
    isLast: Boolean = true,
    onClick: (Boolean) -> Unit
) {
    // Corners are rounded only at the group's ends. Defaults of true for both flags make a lone
    // row fully rounded.
    val topRadius = if (isFirst) AppTheme.dimens.cornerRadius else 0.dp
    val bottomRadius = if (isLast) AppTheme.dimens.cornerRadius else 0.dp

    Column(
        modifier = Modifier.Companion
            .fillMaxWidth()
            .background(
                AppTheme.colors.surface,
                RoundedCornerShape(topRadius, topRadius, bottomRadius, bottomRadius)
            )
            .clickable { onClick(!selected) },
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            AnimatedVisibility(
                visible = selectable
            ) {
                Box(
                    modifier = Modifier
                        .padding(start = 16.dp)
                        .size(20.dp)
                        .border(2.dp, AppTheme.colors.primary, CircleShape),
                    contentAlignment = Alignment.Center
                ) {
                    if (selected)
                        Icon(
                            painter = painterResource(R.drawable.ic_check),
                            contentDescription = null,
                            tint = AppTheme.colors.primary
                        )
                }
            }
            // The top padding reuses cornerRadius, so the text clears the rounded top edge by the
            // same amount the corners curve.
            Column(
                modifier = Modifier
                    .padding(horizontal = AppTheme.dimens.screenPadding)
                    .padding(top = AppTheme.dimens.cornerRadius)
                    .weight(1f)
            ) {
                MatchingWordView(word = word.matchingWord)
                Text(
                    text = word.marqueeWordText,
                    color = AppTheme.colors.onPrimary,
                    maxLines = 2,
                    style = AppTheme.typography.body,
                )
            }
            AnimatedVisibility(
                visible = !selectable,
                enter = fadeIn(),
                exit = fadeOut()
            ) {
                Icon(
                    imageVector = Icons.Default.KeyboardArrowRight,
                    contentDescription = null,
                )
            }
        }
        // The divider is transparent on the last row, so a section's group ends without a visible
        // line while every row keeps the same height.
        Divider(
            modifier = Modifier
                .padding(start = AppTheme.dimens.screenPadding, top = AppTheme.dimens.cornerRadius),
            color = if (isLast) Color.Transparent else AppTheme.colors.divider
        )
    }
}
