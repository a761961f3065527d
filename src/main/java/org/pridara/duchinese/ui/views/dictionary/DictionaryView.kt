/*
 * Builds the Compose screen that shows one word's dictionary entry from a WordViewModel. The
 * screen has a header card with transliteration and meaning, an optional example sentence,
 * external dictionary buttons in alpha builds, lists of word and character matches, and a delete
 * button. DictionaryView owns two boolean states, showPremiumDialog and showDeleteDialog, and
 * passes them down to child sections. A section sets its flag to true, and the next recomposition
 * shows the matching dialog at the top of DictionaryView. The external dictionary helpers try to
 * start another app by intent; when that app cannot be started, they fall back to an AlertDialog
 * offering its store page.
 */
package org.pridara.duchinese.ui.views.dictionary

import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.rememberScaffoldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import app.compose.ButtonSize
import app.compose.ChevronView
import app.compose.DeleteDialog
import app.compose.PremiumDialog
import app.compose.TransliteratedTextContainer
import components.duButton
import components.externalAppButton
import app.compose.TopBar
import app.resources.ReleaseFlags
import app.dictionary.views.AppTheme
import design.DictionaryList
import design.WordHeader
import modes.DictionaryMode
import ui.modifiers.FadeDirection
import ui.modifiers.faderMask
import app.navigation.popBackStackIfPossible
import org.pridara.duchinese.R
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.ui.navigation.tabs.FlashcardDictionaryRoute
import org.pridara.duchinese.ui.views.lesson.DocumentLoadingDetailActivity
import app.content2.Analytics
import app.content2.DictionaryLauncher
import app.content2.ToneNumberConverter
import app.content2.WordAction
import app.study.WordViewModel
import app.study.speakWordIfEnabled

/**
 * Entry composable for the word screen. onWordSelected is used only after a confirmed delete.
 * onDismiss, when given, replaces back-stack popping. mode affects only the title passed to the
 * premium dialog.
 */
@Composable
fun DictionaryView(
    viewModel: WordViewModel,
    onWordSelected: ((CoreWord) -> Unit)?,
    navController: NavController,
    onDismiss: (() -> Unit)? = null,
    mode: DictionaryMode = DictionaryMode.SAVED_WORD
) {
    val showPremiumDialog = remember { mutableStateOf(false) }
    val showDeleteDialog = remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    val scaffoldState = rememberScaffoldState()
    val context = LocalContext.current
    // canUseDictionary is read once, on first composition, and kept by remember. The card's audio
    // button does not follow later changes, while the lesson button in sentenceSection re-checks
    // on every tap.
    val isPremium = remember { mutableStateOf(viewModel.canUseDictionary(context)) }

    // Runs only after the user confirms in DeleteDialog. When onWordSelected is null, the
    // withCoreWord step is skipped. Without onDismiss the screen stays open, unlike the top bar's
    // back action, which falls back to popping the back stack.
    fun onDeleteConfirmed() {
        if (onWordSelected != null) viewModel.withCoreWord(onWordSelected)
        onDismiss?.invoke()
    }

    // The when has no else branch, so every DictionaryMode value needs a case here for this to
    // compile.
    val titleRes =
        when (mode) {
            DictionaryMode.FLASHCARDS -> R.string.wordDetailScreenTitle
            DictionaryMode.SAVED_WORD -> R.string.wordOverviewScreenTitle
        }
    // Composed only while the flag is true. sentenceSection sets it when a user without dictionary
    // access taps the lesson button.
    if (showPremiumDialog.value) {
        PremiumDialog(
            showPremiumDialog,
            stringResource(R.string.premiumFeaturesEditorialCopyFlashcards),
            titleRes,
            Analytics.PremiumInfoCategory.PREMIUM_LESSON)
    }
    // deleteButton only raises this flag. The actual removal waits for the confirm action.
    if (showDeleteDialog.value) {
        DeleteDialog(showDeleteDialog, confirmAction = ::onDeleteConfirmed)
    }

    Scaffold(
        modifier = Modifier
            .background(AppTheme.colors.background)
            .systemBarsPadding(),
        scaffoldState = scaffoldState,
        topBar = {
            TopBar(viewModel.primaryText, {
                // An explicit onDismiss takes priority, so a host that shows this screen outside
                // navigation can close it itself.
                if (onDismiss != null) onDismiss() else navController.popBackStackIfPossible()
            })
        },
        content = { paddingValues ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.colors.contentBackground)
                    .faderMask(FadeDirection.BOTTOM)
                    .verticalScroll(scrollState)
                    .padding(paddingValues)
                    .padding(
                        horizontal = AppTheme.dimens.horizontalPadding,
                        vertical = AppTheme.dimens.sectionSpacing)
            ) {
                // The premium status is passed as the card's `isPremium` flag, so the audio button
                // appears only for a premium user.
                card(viewModel, isPremium)
                // Both the spacer and the section are skipped together when there are no sentence
                // tokens, so no empty gap is left.
                if (viewModel.hasSentenceTokens()) {
                    Spacer(Modifier.height(AppTheme.dimens.sectionSpacing))
                    // `showPremiumDialog` is handed to the section. Setting it to true there is what
                    // opens the premium dialog above.
                    sentenceSection(viewModel, context, showPremiumDialog)
                }
                // The external dictionary buttons are composed only in alpha builds.
                if (ReleaseFlags.isAlpha()) {
                    externalDictionaries(context, viewModel)
                }
                // meanings begins with its own spacer. When there are no word matches, this else
                // branch adds the same spacer, so the characters section keeps the same gap above
                // it.
                Column {
                    if (viewModel.wordMatches.value.isNotEmpty()) {
                        meanings(viewModel)
                    } else {
                        Spacer(Modifier.height(AppTheme.dimens.sectionSpacing))
                    }
                    if (viewModel.characterMatches.value.isNotEmpty()) {
                        characters(viewModel)
                    }
                }

                // The delete action is offered only when the view model reports a core word.
                if (viewModel.hasCoreWord()) {
                    deleteButton(showDeleteDialog)
                }
            }
        }
    )
}

/**
 * Returns without doing anything when viewModel.word.word is null. Otherwise it starts
 * DocumentLoadingDetailActivity with the word's dbId under the DictionaryActivity.wordIdExtra key.
 */
private fun openLessonForWord(viewModel: WordViewModel, context: Context) {
    val word = viewModel.word.word ?: return
    val intent = Intent(context, DocumentLoadingDetailActivity::class.java)
    intent.putExtra(DictionaryActivity.wordIdExtra, word.dbId)
    context.startActivity(intent)
}

/**
 * Header card. isPremium is taken as State, so reading .value inside AnimatedVisibility animates
 * the audio button in or out whenever that state changes.
 */
@Composable
private fun card(viewModel: WordViewModel, isPremium: State<Boolean>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(AppTheme.dimens.cornerRadius))
            .background(AppTheme.colors.cardBackground)
            .padding(vertical = 16.dp)
            .padding(horizontal = AppTheme.dimens.horizontalPadding),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        WordHeader(viewModel.word)

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AnimatedVisibility(visible = isPremium.value) {
                Image(
                    painter = painterResource(id = R.drawable.ic_play_previous),
                    contentDescription = null,
                    modifier = Modifier
                        .size(24.dp)
                        .clip(RoundedCornerShape(AppTheme.dimens.smallCornerRadius))
                        .clickable {
                            // The analytics event is logged on every tap, whether or not speech
                            // actually plays.
                            viewModel.speakWordIfEnabled()
                            Analytics.logWordDetailsAction(WordAction.PLAY_WORD_AUDIO)
                        }
                )
            }

            // selectable with a no-op click only marks the text as selected for semantics. It does
            // not make the text copyable, unlike the SelectionContainer used for the sentence
            // meaning.
            Text(
                text = viewModel.transliteration,
                modifier = Modifier.selectable(selected = true, onClick = {}),
                color = AppTheme.colors.accent,
                style = AppTheme.typography.subtitle,
            )
        }

        Text(
            text = viewModel.meaning,
            modifier = Modifier.selectable(selected = true, onClick = {}),
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.body,
        )
    }
}

/**
 * Shows the sentence, its meaning and, when available, a lesson button. Premium gating is done by
 * raising the shared showPremiumDialog flag rather than by showing a dialog here.
 */
@Composable
private fun sentenceSection(
    viewModel: WordViewModel,
    context: android.content.Context,
    showPremiumDialog: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = "Sentence",
            modifier = Modifier.padding(bottom = 16.dp),
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.title,
        )
        // When sentenceDisplayTokens is null, only the tokenised sentence is skipped. The heading
        // and sentenceMeaning are still shown.
        viewModel.word.sentenceDisplayTokens?.let { tokens ->
            // A long press on the sentence copies it to the clipboard
            Box(modifier = Modifier.pointerInput(Unit) {
                // sentenceText is read at press time, so the copied text is the current one even
                // if the sentence changed after composition.
                detectTapGestures(onLongPress = {
                    copyToClipboard(viewModel.sentenceText, context)
                    Analytics.logWordDetailsAction(WordAction.COPY_SENTENCE)
                })
            }) {
                TransliteratedTextContainer(tokens).Container()
            }
        }
        SelectionContainer {
            Text(
                text = viewModel.sentenceMeaning,
                modifier = Modifier
                    .padding(bottom = 16.dp)
                    .selectable(selected = true, onClick = {}),
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.body,
            )
        }

        // The button appears only when a core word is available. Tapping it re-checks
        // canUseDictionary instead of using the cached isPremium.
        if (viewModel.isCoreWordAvailable()) {
            duButton(
                size = ButtonSize.Small,
                text = stringResource(R.string.dictionaryOpenLesson),
                color = AppTheme.colors.accent,
                iconColor = AppTheme.colors.textPrimary,
                iconRes = R.drawable.ic_lesson,
            ) {
                if (viewModel.canUseDictionary(context)) {
                    openLessonForWord(viewModel, context)
                } else {
                    showPremiumDialog.value = true
                }
            }
        }
    }
}

/**
 * Each button takes weight(1f), so the two split the row width equally, with a 20 dp gap between
 * them.
 */
@Composable
private fun externalDictionaries(context: android.content.Context, viewModel: WordViewModel) {
    Column {
        Spacer(Modifier.height(AppTheme.dimens.sectionSpacing))
        Text(
            text = "External dictionaries",
            color = AppTheme.colors.textPrimary,
            style = AppTheme.typography.title,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            externalAppButton("Pleco", Modifier.weight(1f)) {
                // Pleco receives only primaryText, whichever script that is.
                openPleco(context, viewModel.primaryText)
            }
            externalAppButton("Hanping", Modifier.weight(1f)) {
                // useTcHanzi decides which text is traditional. For example, when it is true,
                // primaryText goes as tcHanzi and secondaryText as scHanzi; when it is false, the
                // two are swapped.
                openHanpingOrPrompt(
                    context,
                    tcHanzi = if (viewModel.useTcHanzi) viewModel.primaryText else viewModel.secondaryText,
                    scHanzi = if (viewModel.useTcHanzi) viewModel.secondaryText else viewModel.primaryText,
                    pinyin = viewModel.transliteration)
            }
        }
    }
}

/**
 * Section listing every word match. The caller composes it only when wordMatches is non-empty.
 */
@Composable
private fun meanings(viewModel: WordViewModel) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(AppTheme.dimens.sectionSpacing))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "All meanings",
                modifier = Modifier.padding(end = 8.dp),
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.title,
            )
        }
        // textOnly = false here, while the characters list passes true.
        DictionaryList(viewModel.wordMatches.value, textOnly = false)
    }
}

@Composable
private fun characters(viewModel: WordViewModel) {
    // Starts expanded. Both the header row and the chevron toggle the same state, so either one
    // collapses or expands the list.
    val expanded = remember { mutableStateOf(true) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(bottom = 16.dp)
            .animateContentSize(tween(150)),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Spacer(Modifier.height(AppTheme.dimens.sectionSpacing))
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { expanded.value = !expanded.value },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Characters",
                color = AppTheme.colors.textPrimary,
                style = AppTheme.typography.title,
            )
            ChevronView(!expanded.value, { expanded.value = !expanded.value })
        }
        // Clipping to a rectangle keeps the list from drawing outside the column while it slides.
        // The offset -it moves it by its full height upward.
        AnimatedVisibility(
            visible = expanded.value,
            modifier = Modifier.clip(RectangleShape),
            enter = slideInVertically(tween(150)) { -it },
            exit = slideOutVertically(tween(150)) { -it }
        ) {
            DictionaryList(viewModel.characterMatches.value, textOnly = true)
        }
    }
}

@Composable
private fun deleteButton(showDeleteDialog: MutableState<Boolean>) {
    // Tapping only opens the confirm dialog through the shared flag.
    duButton(
        size = ButtonSize.Small,
        text = "Delete from my list",
        color = AppTheme.colors.destructive,
        iconRes = R.drawable.ic_delete,
    ) { showDeleteDialog.value = true }
}

/**
 * Public so other screens can reuse it. The clip is labelled "DictionaryCopy", and the toast
 * repeats the full copied text.
 */
fun copyToClipboard(text: String, context: Context) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("DictionaryCopy", text))
    Toast.makeText(context, "Copied: $text", Toast.LENGTH_SHORT).show()
}

private fun openHanpingInStore(context: Context) {
    // Opens the Hanping store listing through the market: URI scheme.
    val uri = Uri.parse("market://details?id=com.embermitre.hanping.app.pro")
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}

private fun openPlecoInStore(context: Context) {
    // Opens the Pleco store listing through the market: URI scheme.
    val uri = Uri.parse("market://details?id=" + "com.pleco.chinesesystem")
    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
}

// Returns false when Hanping is not installed or cannot be started
private fun launchHanping(context: Context, tcHanzi: String, scHanzi: String, pinyin: String): Boolean {
    val packageManager = context.packageManager
    val launcher = DictionaryLauncher.findHandle(packageManager)
    // The pinyin is converted before the launcher check, so the conversion also runs when false is
    // returned.
    val convertedPinyin = ToneNumberConverter().convert(pinyin)
    if (launcher == null) {
        return false
    }
    // Only ActivityNotFoundException is turned into false; any other exception propagates to
    // openHanpingOrPrompt.
    return try {
        launcher.launch(tcHanzi, scHanzi, convertedPinyin, context)
        true
    } catch (e: ActivityNotFoundException) {
        false
    }
}

/**
 * Navigation helper that wraps the core word in a FlashcardDictionaryRoute.
 */
fun NavController.navigateToFlashcardDictionary(coreWord: CoreWord) {
    navigate(FlashcardDictionaryRoute(coreWord))
}

private fun openHanpingOrPrompt(context: Context, tcHanzi: String, scHanzi: String, pinyin: String) {
    // The open is logged before the launch is attempted, so it is counted even when Hanping is
    // missing.
    Analytics.logExternalDictionaryOpened("Hanping")
    if (!launchHanping(context, tcHanzi, scHanzi, pinyin)) {
        // AlertDialog.Builder needs a context that can show a window, such as the Activity behind
        // LocalContext. The positive button leads to the store page, and OK just closes the
        // dialog.
        AlertDialog.Builder(context)
            .setTitle(R.string.hanpingNotInstalledTitle)
            .setMessage(R.string.hanpingNotInstalledMessage)
            .setCancelable(true)
            .setPositiveButton(R.string.installApp) { _, _ -> openHanpingInStore(context) }
            .setNegativeButton("OK", null)
            .show()
    }
}

/**
 * Sends the word to Pleco through its plecoapi URL scheme. If no app handles the intent, the same
 * install prompt as for Hanping is shown.
 */
private fun openPleco(context: Context, hanzi: String) {
    Analytics.logExternalDictionaryOpened("Pleco")
    try {
        // appendQueryParameter percent-encodes the value as UTF-8. For example, hanzi "你好" becomes
        // hw=%E4%BD%A0%E5%A5%BD.
        val uri = Uri.parse("plecoapi://x-callback-url/df").buildUpon().appendQueryParameter("hw", hanzi).build()
        context.startActivity(Intent(Intent.ACTION_VIEW, uri))
    } catch (e: ActivityNotFoundException) {
        AlertDialog.Builder(context)
            .setTitle(R.string.plecoNotInstalledTitle)
            .setMessage(R.string.plecoNotInstalledMessage)
            .setCancelable(true)
            .setPositiveButton(R.string.installApp) { _, _ -> openPlecoInStore(context) }
            .setNegativeButton("OK", null)
            .show()
    }
}
