/*
 * Drives a paged reading screen for a marquee document, keeping the highlighted word, sentence
 * translation, dictionary panel, context menu and audio position in step. The constructor
 * registers this object as listener on the container, player and control bar. After that, touches,
 * button taps and playback progress arrive as callbacks. Each callback updates shared fields such
 * as highlightedIndex, activeIndex, audioPaused and touchState, then pushes the result back to the
 * container, player and views. Touch handling is a small state machine: a drag start enters
 * TAPPING, a 150 ms delayed post opens the context menu, an animated page change holds ANIMATING,
 * and drag end or seek completion return to NORMAL. Most callbacks null-check the PresenterView,
 * but menu-tracking paths use it directly and expect setView to have been called.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.View;

import app.content2.Analytics;
import app.cache.WordRepository;
import dialogs.WordEditDialogs;
import app.resources.BooleanFlags;

import db.MarqueeDocument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.pridara.duchinese.models.CoreWord;
import org.pridara.duchinese.models.DocumentOpenSettings;
import org.pridara.duchinese.models.DocumentOpenSettingsType;
import org.pridara.duchinese.models.marquee.BaseMarqueeWord;
import org.pridara.duchinese.services.media.PlaybackSpeed;
import org.pridara.duchinese.ui.views.lesson.ContextMenuView;
import org.pridara.duchinese.util.Range;

public class MarqueePresenter implements MarqueeControlBar.ControlBarListener, MarqueeContainer.MarqueeListener, MarqueePlayer.ProgressListener, ContextMenuView.ContextMenuListener {

    /**
     * Hooks the presenter uses to reach the hosting screen for navigation, clipboard, dialogs,
     * toasts and the context menu overlay.
     */
    public interface PresenterView {

        void onStudyLesson();

        void onRepeatLesson();

        void onDismissLesson();

        void onForwardSwipe();

        void onBackSwipe();

        void onContextMenuReleased();

        void onAudioButtonClick();

        void onReplayRequested();

        void copyText(String text);

        void copyLabeledWord(BaseMarqueeWord word, String label);

        void showWordDetails(BaseMarqueeWord word);

        void scrollToHighlight();

        void showDialog(androidx.fragment.app.DialogFragment dialog);

        void clearSelection();

        void showToast(String message);

        void setContextAnchor(Rect rect);

        /**
         * When location is non-null, callers read two entries from it as the menu's screen offset
         * and subtract them from screen points to get menu-local coordinates; setView passes null
         * because it only needs the menu itself.
         */
        ContextMenuView getContextMenu(int[] location);

        void setContextMenuHidden(boolean hidden);
    }

    /**
     * Forwards taps on the control bar's audio progress to the view; taps are dropped while no
     * view is attached.
     */
    private class AudioClickListener implements View.OnClickListener {
        @Override
        public void onClick(View clicked) {
            if (view != null) {
                view.onAudioButtonClick();
            }
        }
    }

    /**
     * NORMAL lets progress callbacks scroll and page buttons work; TAPPING holds while a finger is
     * down; CONTEXT_MENU starts once the delayed menu opens; ANIMATING covers an animated page
     * change until onSeekFinished.
     */
    private enum TouchState {
        NORMAL, TAPPING, CONTEXT_MENU, ANIMATING
    }

    private final MarqueeDocument document;
    private final MarqueeControlBar controlBar;
    private final MarqueeContainer container;
    private final MarqueePlayer audioPlayer;
    private final MarqueeTranslationView translationView;
    private final MarqueeDictionaryView dictionaryView;
    private final WordRepository savedWords;
    private PresenterView view;
    private boolean useTraditional;
    private long startTime;
    private boolean autoplay;
    private TouchState touchState = TouchState.NORMAL;
    private PlaybackSpeed playbackSpeed = PlaybackSpeed.NORMAL;

    /**
     * Starts true and turns false only in startAudio. Pausing the player during a touch or page
     * animation leaves it false, so the touch or animation end knows to resume.
     */
    boolean audioPaused = true;
    /**
     * Word index currently highlighted in the container, with -1 meaning nothing is highlighted
     * yet.
     */
    private int highlightedIndex = -1;
    /**
     * Word the user last targeted or playback resumed from. onProgress resets it to -1 once audio
     * passes it, and from then on audio progress drives the highlight.
     */
    private int activeIndex = -1;
    /**
     * Start of the sentence whose translation is shown, so moving between words of one sentence
     * does not reset the text.
     */
    private int lastRangeStart = -1;
    /**
     * Last index bound into the dictionary view, so repeated moves over one word skip rebinding.
     */
    private int lastMenuIndex = -1;
    private boolean marqueeHidden = false;
    /**
     * System.nanoTime at drag start, used by onDragEnd to tell a short tap from a hold.
     */
    private long lastTapNanos;
    /**
     * The no-argument Handler uses the creating thread's looper. It only carries the pending
     * context-menu post, so cancelPendingMenu can clear everything on it.
     */
    final Handler handler = new Handler();
    /**
     * Word the open context menu acts on; the save, grammar and info callbacks read it.
     */
    private int menuIndex = -1;
    /**
     * Touch y when the menu opened; the menu may jump to another word only while drags report this
     * same y.
     */
    private int menuTouchPosition = -1;

    /**
     * The start index -1 is treated as 0. For example, -1 becomes 0, then findGroupStart(0) yields
     * the last word of the first visible sort-order group, which is scrolled to and made active
     * before open settings are applied.
     */
    public MarqueePresenter(MarqueeDocument marqueeDocument,
                            MarqueeContainer marqueeContainer,
                            MarqueePlayer marqueePlayer,
                            MarqueeTranslationView translationView,
                            MarqueeDictionaryView dictionaryView,
                            MarqueeControlBar marqueeControlBar,
                            WordRepository wordRepository,
                            int index,
                            boolean traditionalScript,
                            boolean hideFinished,
                            TransliterationMode transliterationMode,
                            DocumentOpenSettings openSettings
    ) {
        document = marqueeDocument;
        container = marqueeContainer;
        container.setListener(this);
        audioPlayer = marqueePlayer;
        audioPlayer.setProgressListener(this);
        this.translationView = translationView;
        this.dictionaryView = dictionaryView;
        useTraditional = traditionalScript;
        controlBar = marqueeControlBar;
        controlBar.setListener(this);
        controlBar.setAudioProgressOnClickListener(new AudioClickListener());

        container.setupWithMarqueeDocument(document);
        container.setHighlightVisible(false);
        container.setFocusVisible(false);
        container.setAlwaysHiddenFinishedLessonView(hideFinished);
        container.setUseTcHanzi(traditionalScript);
        container.setTransliterationMode(transliterationMode);

        // A page count of zero is not passed to the control bar; onPageChanged supplies it later.
        int pageCount = container.getPageCount();
        if (pageCount > 0) {
            controlBar.setPageCount(pageCount);
        }
        savedWords = wordRepository;

        if (index == -1) {
            index = 0;
        }
        int goTo = findGroupStart(index);
        scrollToIndex(goTo);
        activeIndex = goTo;
        applyOpenSettings(openSettings);
    }

    /**
     * Skips forward to the first visible word, then walks to the last consecutive word with the
     * same sort order. Example with sort orders [hidden, 5, 5, 6]: index 0 is skipped, index 1
     * sets startSort 5, the loop stops at index 3 (order 6) and steps back to 2, which is
     * returned. A group that runs to the end leaves index at size and is pulled back to the last
     * word. If no visible word follows, index ends at size and -1 is returned.
     */
    private int findGroupStart(int index) {
        // Find the first visible word starting at the index
        int startSort = -1;
        List<BaseMarqueeWord> words = document.marqueeWords;
        while (index < words.size()) {
            BaseMarqueeWord word = words.get(index);
            if (word.isVisible()) {
                startSort = word.getSortOrder();
                break;
            }
            index++;
        }

        if (startSort != -1) {
            // Move on to the last word sharing that sort order
            for (; index < words.size(); index++) {
                BaseMarqueeWord word = words.get(index);
                if (startSort != word.getSortOrder()) {
                    index--;
                    break;
                }
            }
            if (index == words.size()) {
                index--;
            }
        }

        if (index < words.size()) {
            return index;
        } else {
            return -1;
        }
    }

    /**
     * Example: a sentence starting at 10 on a page that begins at 14 gives findGroupStart(14), so
     * a tap never jumps back to an earlier page.
     */
    private int resolveIndex(int index, int page) {
        // Starts from the beginning of the sentence containing `index`, but
        // not before the first index of `page`.
        Range sentenceRange = document.getSentenceRange(index);
        int pageBreakIndex = container.getPageBreakIndex(page);
        int toTest = Math.max(sentenceRange.start, pageBreakIndex);
        return findGroupStart(toTest);
    }

    /**
     * Search terms or an emphasis range become highlighted ranges. Playback settings are applied
     * only when autoplay, start time and speed are all present. Jumping to the first range happens
     * only when there are no playback settings and at least one range exists. Stored values take
     * effect later, in refreshPlaybackUi.
     */
    private void applyOpenSettings(DocumentOpenSettings settings) {
        if (settings == null) {
            return;
        }
        DocumentOpenSettingsType type = settings.getType();
        ArrayList<String> searchTerms = settings.getSearchTerms();
        Range emphasisRange = settings.getEmphasisRange();
        Boolean openAutoplay = settings.getAutoplay();
        Long openStartTime = settings.getStartTime();
        PlaybackSpeed openSpeed = settings.getPlaybackSpeed();
        List<Range> ranges;
        if (type.equals(DocumentOpenSettingsType.SEARCH_TERMS) && searchTerms != null) {
            ranges = document.matchWords(searchTerms);
        } else if (type.equals(DocumentOpenSettingsType.EMPHASIS_RANGE) && emphasisRange != null) {
            ranges = Collections.singletonList(emphasisRange);
        } else {
            ranges = null;
        }
        if (ranges != null) {
            highlightRanges(ranges);
        }
        boolean hasPlayback = openAutoplay != null && openStartTime != null && openSpeed != null;
        if (hasPlayback || ranges == null || ranges.isEmpty()) {
            if (hasPlayback) {
                autoplay = openAutoplay;
                if (!openAutoplay) {
                    // Without autoplay, the start time is snapped back to the start of the
                    // sentence containing it, so the user begins at a sentence boundary.
                    int index = resolveIndex(document.findSentenceIndexAtTime(openStartTime), 0);
                    openStartTime = (long) document.getSentenceStart(index);
                }
                startTime = openStartTime;
                playbackSpeed = openSpeed;
            }
        } else {
            int start = ranges.get(0).start;
            if (start != -1) {
                // isPlaying true makes applySelection change page with animation if the first
                // match lies on another page.
                applySelection(start, true, true, true);
            }
        }
    }

    public void pauseControlBar() {
        controlBar.showAudioLoading();
    }

    public void hideControlBar() {
        controlBar.stopAudioLoading();
    }

    public void resetAudioProgress() {
        controlBar.setAudioProgress(0);
        controlBar.showAudioLoading();
    }

    /**
     * The seek target is the highlighted sentence's start unless a stored startTime lies later.
     * Example: highlighted sentence starts at 4000 and startTime is 9000, so the sentence at 9000
     * is scrolled into view and audio seeks to 9000. Autoplay is suppressed when activeIndex
     * already sits at the document's last sentence end, and the stored speed is re-applied on each
     * call.
     */
    public void refreshPlaybackUi() {
        long seekTo = 0;
        if (highlightedIndex != 0) {
            seekTo = document.getSentenceStart(highlightedIndex);
        }

        if (startTime > 0 && startTime > seekTo) {
            long newSeekTo = startTime;

            int idx = document.findSentenceIndexAtTime(newSeekTo);
            scrollToIndex(idx);
            seekTo = newSeekTo;
        }
        if (seekTo > 0) {
            audioPlayer.seekTo(seekTo);
        }
        controlBar.setSpeedButtonVisible(audioPlayer.isPlayerPlaying());
        controlBar.hideAudioLoading();
        if (autoplay) {
            if (!isAtLastSentenceEnd()) {
                startAudio();
                controlBar.setIsPlaying(true);
            }
        }
        PlaybackSpeed speed = playbackSpeed;
        if (speed != null) {
            audioPlayer.setSpeed(speed.getSpeed());
            String title = String.format("×%s", playbackSpeed.getTitle());
            controlBar.setSpeedButtonTitle(title);
        }
    }

    public int getHighlightedIndex() {
        return highlightedIndex;
    }

    public PlaybackSpeed getPlaybackSpeed() {
        return playbackSpeed;
    }

    /**
     * An empty container gives page -1, which goToPage rejects.
     */
    public void goToLastPage() {
        int pageCount = container.getPageCount();
        int page = pageCount - 1;
        goToPage(page, false);
    }

    public void goToFirstPage(boolean animated) {
        goToPage(0, animated);
    }

    public void goToNextPage(boolean animated) {
        int page = container.getCurrentPage();
        goToPage(page + 1, animated);
    }

    public void goToPreviousPage(boolean animated) {
        int page = container.getCurrentPage();
        goToPage(page - 1, animated);
    }

    /**
     * Out-of-range pages are ignored. With animation, the player is paused without setting
     * audioPaused, the state becomes ANIMATING, and the page's first group is selected and sought
     * to. The scroll then calls onSeekFinished, which resumes audio and returns to NORMAL. Without
     * animation, only the scroll happens.
     */
    private void goToPage(int page, boolean animated) {
        if (page < 0 || page >= container.getPageCount()) {
            return;
        }
        controlBar.setCurrentPage(page);
        PresenterView view = this.view;
        if (view != null) {
            view.clearSelection();
        }
        if (animated) {
            if (!audioPaused) {
                audioPlayer.pause();
            }
            setTouchState(TouchState.ANIMATING);
            int pageIndex = container.getPageBreakIndex(page);
            int startOfWord = findGroupStart(pageIndex);
            if (startOfWord != -1) {
                // allowAnimate false here keeps applySelection from calling back into goToPage.
                selectIndex(startOfWord, false, false);
            }
            activeIndex = startOfWord;
            setMarqueeHidden(false, false);
            seekAudioToIndex(startOfWord);
            container.scrollToPage(page, true, () -> onSeekFinished());
        } else {
            container.scrollToPage(page, false, null);
            if (container.isOnLastPage()) {
                if (view != null) {
                    view.scrollToHighlight();
                }
            }
        }
    }

    public void stopPlayback() {
        finishAudioSession();
        controlBar.setIsPlaying(false);
    }

    /**
     * Pauses and seeks back to the start of the sentence holding the current position, so resuming
     * replays that whole sentence. The highlight is hidden only when no touch or animation is in
     * progress.
     */
    private void finishAudioSession() {
        if (!audioPaused) {
            audioPlayer.pause();
            long pos = audioPlayer.getCurrentPosition();

            int index = document.findSentenceIndexAtTime(pos);
            activeIndex = index;
            seekAudioToIndex(index);
            audioPaused = true;
        }
        if (touchState == TouchState.NORMAL) {
            showHighlight(false);
        }
    }

    public void setAutoTransliteration(boolean autoTransliteration) {
        container.setAutoTransliterationEnabled(autoTransliteration);
    }

    public void toggleGrammarHighlight() {
        boolean visible = container.getGrammarHighlightVisible();
        container.setGrammarHighlightVisible(!visible);

        Analytics.logReadingScreenGrammarButtonTapped();
    }

    public void toggleHskHints() {
        boolean visible = container.getHskHintsVisible();
        container.setHskHintsVisible(!visible);

        Analytics.logReadingScreenHskButtonTapped();
    }

    public void setAudioProgress(float progress) {
        this.controlBar.setAudioProgress(progress);
    }

    @Override
    public void onPageChanged(int pageCount) {
        controlBar.setPageCount(pageCount);
        int index = highlightedIndex;
        if (index != -1) {
            // force re-applies the highlight after repagination even though the index is
            // unchanged; allowAnimate may move to the page now holding that word.
            selectIndex(index, true, true);
        }

        if (container.isOnLastPage()) {
            PresenterView view = this.view;
            if (view != null) {
                view.scrollToHighlight();
            }
        }
    }

    /**
     * hidden means the dictionary panel replaces the translation. Only unhiding with animation
     * fades: translation in, dictionary out and then GONE. Every other case cancels running fades
     * and sets both views directly, restoring dictionary alpha so a cut-short fade does not leave
     * it transparent.
     */
    public void setMarqueeHidden(boolean hidden, boolean animated) {
        if (marqueeHidden == hidden) {
            return;
        }
        marqueeHidden = hidden;
        if (!hidden && animated) {
            translationView.setAlpha(0);
            translationView.setVisibility(View.VISIBLE);
            translationView.animate().alpha(1).setDuration(300).setListener(null);
            dictionaryView.animate().alpha(0).setDuration(300).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    dictionaryView.setVisibility(View.GONE);
                }
            });
        } else {
            translationView.clearAnimation();
            translationView.animate().cancel();
            dictionaryView.clearAnimation();
            dictionaryView.animate().cancel();
            translationView.setVisibility(hidden ? View.GONE : View.VISIBLE);
            dictionaryView.setAlpha(1);
            dictionaryView.setVisibility(hidden ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPageFling(boolean forward) {
        cancelPendingMenu();
        hideContextMenu();
        if (forward) {
            goToNextPage(true);
        } else {
            goToPreviousPage(true);
        }
        if (audioPaused) {
            setFocusHighlight(false);
        }
    }

    @Override
    public boolean isPlaying() {
        // Acts as a toggle. When paused it starts audio; otherwise it ends the session. It returns
        // the paused state from before the toggle, so true means playback has just started.
        boolean playing = audioPaused;
        if (!playing) {
            finishAudioSession();
        } else {
            startAudio();
        }
        return playing;
    }

    @Override
    public String getSpeedLabel() {
        // Each call advances to the next speed, applies it to the player and returns the new
        // label, for example ×%s filled with the speed's title.
        playbackSpeed = playbackSpeed.next();
        float toSet = playbackSpeed.getSpeed();
        String label = String.format("×%s", playbackSpeed.getTitle());
        audioPlayer.setSpeed(toSet);

        Analytics.logReadingScreenSpeedButtonTapped();
        return label;
    }

    @Override
    public void onSaveToggled(boolean checked) {
        MarqueeDocument document = this.document;
        WordRepository repository = this.savedWords;
        if (document == null || repository == null) {
            return;
        }

        int index = menuIndex;
        BaseMarqueeWord word = document.getWordAt(index);
        // A checked toggle opens the edit dialog, while an unchecked toggle saves the word at
        // menuIndex directly.
        if (checked) {
            showWordEditDialog(word, index);
        } else {
            saveWord(word, index);
        }
    }

    @Override
    public void onGrammarTapped() {
        MarqueeDocument document = this.document;
        PresenterView view = this.view;
        if (document == null || view == null) {
            return;
        }

        BaseMarqueeWord word = document.getWordAt(menuIndex);
        // When the flag reports debug off, a label built from the word and its neighbours is
        // copied; otherwise the raw grammar id is copied.
        if (BooleanFlags.isDebugOff()) {
            String label = MarqueeLabelsKt.wordLabel(word, menuIndex, this.document.marqueeWords);
            view.copyLabeledWord(word, label);
            return;
        }
        view.copyText(word.getGrammarId());
    }

    @Override
    public void onInfoTapped() {
        MarqueeDocument document = this.document;
        PresenterView view = this.view;
        if (document == null || view == null) {
            return;
        }

        BaseMarqueeWord word = document.getWordAt(menuIndex);
        view.showWordDetails(word);
    }

    @Override
    public void onDragStart(int index, int y) {
        // Touches are ignored unless NORMAL, for example while a page animation runs.
        if (touchState != TouchState.NORMAL) {
            return;
        }
        activeIndex = index;
        if (index != -1) {
            scrollToIndex(index);
            setFocusHighlight(true);
            showDictionaryEntry(index);
            scheduleContextMenu(index, y);
        }

        lastTapNanos = System.nanoTime();
        // The player is paused but audioPaused stays false, so onDragEnd resumes playback.
        if (!audioPaused) {
            audioPlayer.pause();
        }
        setTouchState(TouchState.TAPPING);
    }

    @Override
    public void onDragMove(int index, Point coords, int y, boolean allowReposition) {
        TouchState state = touchState;
        if (state != TouchState.TAPPING && state != TouchState.CONTEXT_MENU) {
            return;
        }
        // In TAPPING the highlight and dictionary follow the finger, and the menu timer restarts
        // whenever the word changes, so the menu opens only after 150 ms on one word; sliding off
        // all words cancels it. In CONTEXT_MENU the menu moves to a new word only when
        // repositioning is allowed and the touch y equals menuTouchPosition. The menu's
        // highlighted item always tracks the finger in menu coordinates.
        switch (state) {
            case TAPPING: {
                if (index != -1) {
                    if (activeIndex != index) {
                        activeIndex = index;
                        scrollToIndex(index);
                        showDictionaryEntry(index);
                    }
                    if (menuIndex != index) {
                        menuIndex = index;
                        scheduleContextMenu(index, y);
                    }
                    setFocusHighlight(true);
                } else {
                    if (menuIndex != index) {
                        menuIndex = index;
                        cancelPendingMenu();
                    }
                }
                break;
            }
            case CONTEXT_MENU: {
                if (menuIndex != index && index != -1 && allowReposition && menuTouchPosition == y) {
                    menuIndex = index;
                    Point indexCoords = container.getScreenPointForIndex(index, null);
                    BaseMarqueeWord word = document.getWordAt(index);
                    boolean wordExists = savedWords.findWord(word, false, false) != null;
                    boolean wordHasKeywords = MarqueeLabelsKt.shouldShowWord(container.getContext(), word, index, document.marqueeWords);
                    positionContextMenu(indexCoords, word, wordExists, wordHasKeywords);
                    if (activeIndex != index) {
                        activeIndex = index;
                        scrollToIndex(index);
                        showDictionaryEntry(index);
                    }
                }

                int[] out = new int[2];
                ContextMenuView menuView = view.getContextMenu(out);
                Point translated = new Point(coords.x - out[0],
                        coords.y - out[1]);
                menuView.updateHighlight(translated);
                break;
            }
        }
    }

    @Override
    public void onDragEnd(boolean cancelled, int index, Point coords) {
        setFocusHighlight(false);
        TouchState state = touchState;
        if (state != TouchState.TAPPING && state != TouchState.CONTEXT_MENU) {
            return;
        }
        if (!cancelled) {
            if (state == TouchState.TAPPING && index != -1) {
                activeIndex = index;
                scrollToIndex(activeIndex);
            }
            if (activeIndex != -1) {
                if (audioPaused) {
                    long touchDuration = System.nanoTime() - lastTapNanos;
                    // 150,000,000 ns is 150 ms, the same delay as the context menu, so a short tap
                    // ends before the menu can open.
                    int max = 150_000_000;
                    if (touchDuration <= max) {
                        // Short tap: move back to the start of the sentence, within the current page
                        activeIndex = resolveIndex(activeIndex, container.getCurrentPage());
                        scrollToIndex(activeIndex);
                    }
                }
                seekAudioToIndex(activeIndex);
            }
        }
        if (!audioPaused) {
            audioPlayer.play();
        }

        // The menu tap runs before hideContextMenu and the NORMAL reset, because both depend on
        // touchState still being CONTEXT_MENU.
        if (!cancelled && touchState == TouchState.CONTEXT_MENU) {
            int[] out = new int[2];
            ContextMenuView menuView = view.getContextMenu(out);
            Point translated = new Point(coords.x - out[0],
                    coords.y - out[1]);
            menuView.handleTap(translated);
        }
        cancelPendingMenu();
        hideContextMenu();
        showDictionaryEntry(-1);
        setTouchState(TouchState.NORMAL);
    }

    @Override
    public boolean isTransliterationShown() {
        // Flips pinyin visibility and returns the new state.
        boolean shown = container.getPinyinVisible();
        container.setPinyinVisible(!shown);

        Analytics.logReadingScreenPinyinButtonTapped();
        return !shown;
    }

    @Override
    public int getNextPage() {
        // Outside NORMAL it returns -1 without notifying; otherwise it returns the page read right
        // after the view handles the swipe.
        if (touchState == TouchState.NORMAL) {
            if (view != null) {
                view.onForwardSwipe();
            }
            Analytics.logReadingScreenChangePageButtonTapped(true);
            return container.getCurrentPage();
        }
        return -1;
    }

    @Override
    public int getPreviousPage() {
        if (touchState == TouchState.NORMAL) {
            if (view != null) {
                view.onBackSwipe();
            }
            Analytics.logReadingScreenChangePageButtonTapped(false);
            return container.getCurrentPage();
        }
        return -1;
    }

    @Override
    public void onReplay() {
        if (view != null) {
            view.onReplayRequested();
        }
    }

    /**
     * Soft-deletes by database id and shows a toast formatted with the word's primary text.
     */
    private void deleteWord(CoreWord word) {
        savedWords.softDeleteWord(word.getDbId());
        if (view != null) {
            Context context = container.getContext();
            String text = context.getString(2131952534);
            String message = String.format(text, word.getPrimaryText());
            view.showToast(message);
        }
    }

    public void setView(PresenterView view) {
        this.view = view;
        if (view != null) {
            // Registers the presenter as the menu's listener so save, grammar and info taps come
            // back here.
            ContextMenuView menu = view.getContextMenu(null);
            menu.setListener(this);
        }
    }

    public void setUseTraditional(boolean useTraditional) {
        this.useTraditional = useTraditional;
        container.setUseTcHanzi(useTraditional);
    }

    /**
     * DELETE tries the lookup with both flags true, then with the first flag false. Audio resumes
     * only if it was playing when the dialog opened.
     */
    private void handleWordAction(BaseMarqueeWord word, int index, CoreWord coreWord, boolean shouldResumeAudio, WordEditDialogs.WordEditAction action) {
        switch (action) {
            case NEW:
                saveWord(word, index);
                break;
            case DELETE: {
                CoreWord toDelete = savedWords.findWord(word, true, true);
                if (toDelete == null) {
                    toDelete = savedWords.findWord(word, false, true);
                }
                deleteWord(toDelete);
                break;
            }
            case UPDATE:
                // UPDATE acts only when a word was found by the dialog's second lookup; otherwise
                // it does nothing.
                if (coreWord != null) {
                    updateWord(coreWord, index, document);
                }
                break;
        }

        // Resumes only if showWordEditDialog paused a playing player, whichever action was chosen.
        if (shouldResumeAudio) {
            audioPlayer.play();
        }
    }

    private void seekAudioToIndex(int index) {
        // Seek audio to the start of the sentence containing the index
        int seekTo = document.getSentenceStart(index);
        audioPlayer.seekTo(seekTo);
    }

    private void setTouchState(TouchState state) {
        touchState = state;
    }

    private void showHighlight(boolean visible) {
        container.setHighlightVisible(visible);
    }

    private void scrollToIndex(int index) {
        selectIndex(index, true, false);
    }

    private void setFocusHighlight(boolean visible) {
        container.setFocusVisible(visible);
    }

    private void selectIndex(int index, boolean allowAnimate, boolean force) {
        applySelection(index, allowAnimate, force, false);
    }

    /**
     * Skips work when the index is already highlighted unless forced. A page change happens only
     * with allowAnimate and is animated when isPlaying is true. The translation is refreshed
     * before the container highlight and highlightedIndex are updated.
     */
    private void applySelection(int index, boolean allowAnimate, boolean force, boolean isPlaying) {
        if (index != highlightedIndex || force) {
            if (allowAnimate) {
                int page = container.getPageForIndex(index);
                if (page != container.getCurrentPage()) {
                    goToPage(page, isPlaying);
                }
            }
            updateTranslation(index);
            container.setHighlightIndex(index);
            highlightedIndex = index;
        }
    }

    /**
     * A real index binds that word with examples built from its neighbours, and shows the
     * dictionary instead of the translation; -1 brings the translation back with a fade.
     */
    private void showDictionaryEntry(int index) {
        if (index != -1) {
            if (index != lastMenuIndex) {
                BaseMarqueeWord word = document.getWordAt(index);
                if (word != null) {
                    Context context = container.getContext();
                    dictionaryView.bindWord(word, MarqueeLabelsKt.wordExamples(context, word, index, document.marqueeWords));
                }
                lastMenuIndex = index;
            }
            setMarqueeHidden(true, true);
        } else {
            setMarqueeHidden(false, true);
        }
    }

    private void updateTranslation(int index) {
        Range range = document.getSentenceRange(index);
        // Example: moving from word 12 to 14 of a sentence starting at 10 keeps the text; moving
        // into a sentence starting at 20 replaces it.
        if (range.start != lastRangeStart) {
            String translation = document.getSentenceTranslation(index);
            translationView.setText(translation);
            lastRangeStart = range.start;
        }
    }

    private void highlightRanges(List<Range> ranges) {
        // An empty list leaves any existing container highlights untouched.
        if (ranges.isEmpty()) {
            return;
        }
        container.setHighlightRanges(ranges);
    }

    /**
     * If the player position lies in a sentence past the highlight, the highlight jumps forward;
     * it is never moved backward here. The highlight is shown even when audio was already running.
     */
    private void startAudio() {
        if (audioPaused) {
            int index = document.findSentenceIndexAtTime(audioPlayer.getCurrentPosition());
            if (index > highlightedIndex) {
                scrollToIndex(index);
                activeIndex = index;
            }
            audioPlayer.play();
            audioPaused = false;
        }
        showHighlight(true);
    }

    @Override
    public void onProgress(long progress) {
        // Progress is ignored during touches and animations so it does not fight the user.
        if (touchState != TouchState.NORMAL) {
            return;
        }
        int index = document.findSentenceIndexAtTime(progress);
        int active = activeIndex;
        // Example: with activeIndex 30, progress in sentence index 28 leaves it alone; at 31
        // activeIndex becomes -1, and later progress ticks scroll the highlight along with the
        // audio.
        if (active == -1) {
            scrollToIndex(index);
        } else if (index > active) {
            activeIndex = -1;
        }
    }

    @Override
    public void onStudyTapped() {
        PresenterView view = this.view;
        if (view == null) {
            return;
        }
        view.onStudyLesson();
    }

    @Override
    public void onRepeatTapped() {
        PresenterView view = this.view;
        if (view == null) {
            return;
        }
        view.onRepeatLesson();
    }

    @Override
    public void onDismissTapped() {
        PresenterView view = this.view;
        if (view == null) {
            return;
        }
        view.onDismissLesson();
    }

    private void scheduleContextMenu(int index, int y) {
        // Drops any earlier pending open so only the latest word's timer can fire.
        cancelPendingMenu();
        handler.postDelayed(() -> openContextMenu(index, y), 150);
    }

    private void openContextMenu(int index, int y) {
        // Must run before the state change, because showContextMenuAt returns early when the state
        // is already CONTEXT_MENU.
        showContextMenuAt(index);
        menuTouchPosition = y;
        menuIndex = index;
        setTouchState(TouchState.CONTEXT_MENU);
    }

    private boolean isAtLastSentenceEnd() {
        MarqueeDocument document = this.document;
        if (document == null) {
            return false;
        }
        return document.getLastSentenceEndIndex() == activeIndex;
    }

    /**
     * Called when an animated page scroll completes. It restores NORMAL, stops playback if the
     * finished-lesson view should show, and otherwise resumes an active session.
     */
    private void onSeekFinished() {
        setTouchState(TouchState.NORMAL);
        if (container.shouldShowFinishedLesson()) {
            stopPlayback();
        } else if (!audioPaused) {
            audioPlayer.play();
        }
        if (container.isOnLastPage()) {
            PresenterView view = this.view;
            if (view != null) {
                view.scrollToHighlight();
            }
        }
    }

    /**
     * Inserts by index with the document and toasts the word's display text. The save is logged
     * with the document level even when no view is attached.
     */
    private void saveWord(BaseMarqueeWord word, int index) {
        savedWords.insertWord(index, document);
        if (view != null) {
            Context context = container.getContext();
            String text = context.getString(2131952535);
            String message = String.format(text, word.getDisplayText());
            view.showToast(message);
        }
        Analytics.logSaveWord(document.level);
    }

    private void cancelPendingMenu() {
        // A null token removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    private void showContextMenuAt(int index) {
        if (touchState == TouchState.CONTEXT_MENU || view == null) {
            return;
        }
        Rect tapArea = new Rect();
        // getScreenPointForIndex fills tapArea, which becomes the menu anchor, and returns the
        // word's screen point.
        Point indexCoords = container.getScreenPointForIndex(index, tapArea);
        view.setContextAnchor(tapArea);
        BaseMarqueeWord word = document.getWordAt(index);
        CoreWord savedWord = savedWords.findWord(word, false, false);
        boolean wordExists = savedWord != null;
        boolean wordHasKeywords = MarqueeLabelsKt.shouldShowWord(container.getContext(), word, index, document.marqueeWords);
        positionContextMenu(indexCoords, word, wordExists, wordHasKeywords);
    }

    /**
     * A word without meaning gets setContextMenuHidden(true) and no positioning. Otherwise the
     * menu is placed at coords, which is shifted in place into the menu's frame.
     */
    private void positionContextMenu(Point coords, BaseMarqueeWord word, boolean wordExists, boolean wordHasKeywords) {
        if (!word.getHasMeaning()) {
            view.setContextMenuHidden(true);
            return;
        }
        view.setContextMenuHidden(false);
        int[] out = new int[2];
        ContextMenuView menuView = view.getContextMenu(out);
        coords.offset(-out[0], -out[1]);
        menuView.setPosition(coords);
        menuView.setWordSaved(wordExists);
        menuView.setHasGrammar(wordHasKeywords);
    }

    private void updateWord(CoreWord word, int index, MarqueeDocument marqueeDocument) {
        savedWords.updateWordWithDocument(word, index, marqueeDocument);
        if (view != null) {
            Context context = container.getContext();
            String text = context.getString(2131952536);
            String message = String.format(text, word.getPrimaryText());
            view.showToast(message);
        }
    }

    /**
     * Only notifies the view while the menu is open; resetting touchState is left to the caller.
     */
    private void hideContextMenu() {
        if (touchState == TouchState.CONTEXT_MENU) {
            if (view != null) {
                view.onContextMenuReleased();
            }
        }
    }

    private void showWordEditDialog(BaseMarqueeWord word, int index) {
        // Remembers whether audio was playing so handleWordAction can resume it after the dialog.
        boolean wasPlaying = this.audioPlayer.isPlaying();
        if (wasPlaying) {
            this.audioPlayer.pause();
        }
        CoreWord foundWord = this.savedWords.findWord(word, true, true);
        // The second lookup runs only when the first finds nothing; the dialog's first argument is
        // true when neither lookup finds a word.
        CoreWord wordIfSoftDeleted = foundWord != null ? null : this.savedWords.findWord(word, true, false);

        androidx.fragment.app.DialogFragment dialog = WordEditDialogs.newInstance(wordIfSoftDeleted == null,
                (WordEditDialogs.WordEditAction action) -> {
                    handleWordAction(word, index, wordIfSoftDeleted, wasPlaying, action);
                });
        if (view != null) {
            view.showDialog(dialog);
        }
    }

    /**
     * Stops via stopPlayback, which seeks back to the current sentence start and clears the play
     * button.
     */
    public void pauseIfPlaying() {
        if (audioPlayer.isPlaying()) {
            stopPlayback();
        }
    }

    public void resumeIfPaused() {
        if (!audioPlayer.isPlaying()) {
            startAudio();
            controlBar.setIsPlaying(true);
        }
    }
}
