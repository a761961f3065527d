/*
 * The fragment is driven by its host, which sets the lesson's ids, URLs and fingerprints through
 * initDocument and the setters; loading starts in whichever of initDocument or onViewCreated first
 * sees both a view and a document id. Loading runs loadLesson, then the cached CRD or fetchCrd,
 * then MarqueeDocument.load, then onDocumentLoaded (which builds player and presenter), then
 * loadAudio and onAudioLoaded. The presenter, the settings sheet and the finished-reading fragment
 * call back into this fragment through the interfaces it implements. Every way out of the reader
 * goes through close or the host Listener. onDestroyView clears presenter and document, so a new
 * view loads again and late callbacks are ignored.
 */
package org.pridara.duchinese.ui.views.marquee;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.compose.ui.platform.ComposeView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.cache.LessonCache;
import app.cache.PendingTasks;
import app.cache.RatingStore;
import app.cache.ReadStore;
import app.cache.WordRepository;
import app.content2.Analytics;
import app.content2.JsonMapper;
import app.content2.Logger2;
import app.content2.MediaCache;
import app.content2.Source;
import app.net.ApiClient;
import app.net.DownloadTask;
import app.net.StringRequest;
import app.reader.study.ContinueStudyingService;
import app.reading.FinishedReadingFragment;
import app.reading.SettingsBottomSheet;
import db.MarqueeDocument;
import lesson.LessonLockedDialog;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.AppPreferences;
import org.pridara.duchinese.models.CoreWord;
import org.pridara.duchinese.models.DocumentOpenSettings;
import org.pridara.duchinese.models.StudySession;
import org.pridara.duchinese.models.UserManager;
import org.pridara.duchinese.models.json.CRCollection;
import org.pridara.duchinese.models.json.FinishedReadingChartResponse;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.models.json.ReadWordList;
import org.pridara.duchinese.models.json.ReadingList;
import org.pridara.duchinese.models.marquee.BaseMarqueeWord;
import org.pridara.duchinese.services.media.PlaybackSpeed;
import org.pridara.duchinese.services.storage.SessionStore;
import org.pridara.duchinese.ui.views.dictionary.DictionaryActivity;
import org.pridara.duchinese.ui.views.lesson.ContextMenuView;
import org.pridara.duchinese.ui.views.lesson.FinishedReadingWordsActivity;
import org.pridara.duchinese.util.ChineseFont;
import org.pridara.duchinese.util.FontDownloader;

/**
 * Shows one lesson in the reader: reads the CRD from the caches or the network, parses it into a
 * MarqueeDocument, builds the MarqueePresenter over the views, then loads or downloads the audio.
 * Hosted by MarqueeActivity and by the reader's Compose destination (MarqueeScreen).
 */
public class MarqueeActivityFragment extends Fragment implements MarqueePresenter.PresenterView,
        SettingsBottomSheet.SettingsListener, FinishedReadingFragment.FinishedReadingListener,
        FinishedReadingFragment.ActionListener {

    /**
     * What the hosting screen does when the reader is left. Without a listener the activity
     * finishes.
     */
    public interface Listener {
        void onClose();

        void onGotoHome();

        /**
         * Receives the next lesson and the current playback speed, so the host can open it at the
         * same speed; openNextLesson has already advanced and saved the reading list by then.
         */
        void onNextLesson(ListDocument lesson, PlaybackSpeed playbackSpeed);
    }

    /**
     * Set by initDocument; a non-null id is what lets onViewCreated start loading.
     */
    private String documentId;
    private String documentTitle;
    private String documentLevel;
    private String crdUrl;
    /**
     * Keys the lesson cache both when the CRD is read in loadLesson and when a fetched CRD is
     * written, so a fetched text is found again under the same id and fingerprint.
     */
    private String crdFingerprint;
    /**
     * When null, loadAudio gives up unless the downloaded media already holds the audio.
     */
    private String audioUrl;
    private String audioFingerprint;
    /**
     * The raw CRD text last handed to MarqueeDocument.load; openReadWords passes it on to the
     * read-words screen.
     */
    private String crdData;
    private Source source = Source.UNKNOWN;
    /**
     * Optional; without it no study session is saved, the finished view numbers the lesson 1 and
     * the next-lesson action closes the reader.
     */
    private ReadingList readingList;
    /**
     * Handed to the presenter; its start time, in milliseconds, also becomes the saved session's
     * start in seconds.
     */
    private DocumentOpenSettings openSettings;
    private Listener listener;

    /**
     * Non-null once a lesson is loaded into the current view; initDocument checks it so a loaded
     * lesson is not loaded twice.
     */
    private MarqueeDocument document;
    /**
     * Created in onDocumentLoaded and cleared in onDestroyView; many callbacks check it for null,
     * and the audio download compares against it to drop callbacks meant for an older presenter.
     */
    private MarqueePresenter presenter;
    private MarqueePlayer player;
    /**
     * The CRD fetch in flight; both of its handlers clear it, and onDestroyView cancels it.
     */
    private StringRequest crdRequest;
    /**
     * -1 means no saved position; restored from saved state and handed to the presenter.
     */
    private int wordIndex = -1;

    /**
     * Looked up from fragment_marquee in onCreateView and handed to the presenter once the
     * document loads.
     */
    private MarqueeContainer marqueeContainer;
    private MarqueeTranslationView translationView;
    private MarqueeDictionaryView dictionaryView;
    private MarqueeControlBar controlBar;
    private ContextMenuView contextMenuView;
    /**
     * Hidden until onStudyLesson shows it and puts the finished-reading fragment into it.
     */
    private View finishedContainer;

    /**
     * Held in a field: MarqueeDocument.load keeps only a weak reference to its callback.
     */
    private final MarqueeDocument.LoadCallback documentCallback = this::onDocumentLoaded;

    // region Host API

    /**
     * Loading starts once the view exists, so every field is set before it.
     */
    public void initDocument(String docId, String docTitle, String docLevel, String crdUrl,
                             String crdFingerprint, String audioUrl, String audioFingerprint) {
        this.documentId = docId;
        this.documentTitle = docTitle;
        this.documentLevel = docLevel;
        this.crdUrl = crdUrl;
        this.crdFingerprint = crdFingerprint;
        this.audioUrl = audioUrl;
        this.audioFingerprint = audioFingerprint;
        // A view exists here only when the host calls this after onCreateView, in which case
        // onViewCreated has already run without an id and loading must start here.
        if (getView() != null && document == null) {
            loadLesson();
        }
    }

    public void setOpenSource(Source source) {
        this.source = source;
    }

    public void setReadingList(ReadingList readingList) {
        this.readingList = readingList;
    }

    /**
     * Takes effect when the document loads, so it must come before that.
     */
    public void setOpenSettings(DocumentOpenSettings openSettings) {
        this.openSettings = openSettings;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * 0 until a loaded document has created the player.
     */
    public int getAudioPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public int getAudioDuration() {
        return player != null ? player.getDuration() : 0;
    }

    /**
     * Null until a document has loaded.
     */
    public PlaybackSpeed getPlaybackSpeed() {
        return presenter != null ? presenter.getPlaybackSpeed() : null;
    }

    public boolean isAudioPlaying() {
        return player != null && player.isPlayerPlaying();
    }

    // endregion

    // region Fragment

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_marquee, container, false);
        marqueeContainer = rootView.findViewById(R.id.marquee_container);
        translationView = rootView.findViewById(R.id.marquee_translation_view);
        dictionaryView = rootView.findViewById(R.id.marquee_dictionary_view);
        controlBar = rootView.findViewById(R.id.control_bar);
        contextMenuView = rootView.findViewById(R.id.context_menu_view);
        finishedContainer = rootView.findViewById(R.id.finished_reading_container);
        rootView.findViewById(R.id.settingsButton).setOnClickListener(v ->
                SettingsBottomSheet.newInstance().show(getChildFragmentManager(), "settings"));
        // Read before onViewCreated, so the presenter built later starts at the word highlighted
        // when the state was saved.
        if (savedInstanceState != null) {
            wordIndex = savedInstanceState.getInt("wordIndex", -1);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers the host having called initDocument before the view existed.
        if (documentId != null) {
            loadLesson();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (presenter != null) {
            presenter.pauseIfPlaying();
        }
        // The player position is in milliseconds, so 83500 ms is saved as 83.5 seconds; without a
        // player the session is saved at 0.
        saveStudySession(player != null ? player.getCurrentPosition() / 1000.0 : 0);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a presenter nothing is written, so a restore reads the default -1.
        if (presenter != null) {
            outState.putInt("wordIndex", presenter.getHighlightedIndex());
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling keeps a late CRD response from loading into a destroyed view; the handlers
        // also check isAdded.
        if (crdRequest != null) {
            crdRequest.cancel();
        }
        if (player != null) {
            player.release();
        }
        if (presenter != null) {
            // Drops any pending presenter messages so none run after the player is released.
            presenter.handler.removeCallbacksAndMessages(null);
            marqueeContainer.reloadPages();
        }
        // Clearing both lets initDocument or onViewCreated load again for a new view, and makes
        // the audio download's presenter comparison fail, so its late callbacks do nothing.
        presenter = null;
        document = null;
    }

    /**
     * Records the lesson being read for the Read tab's continue-studying carousel: its collection and
     * index when it is read in one, and the position in seconds (where it opens, then where it is left).
     */
    private void saveStudySession(double startTime) {
        ListDocument lesson = readingList != null ? readingList.getCurrentLesson() : null;
        // Skipped when the lesson is not read from a reading list, the list has no current lesson,
        // or the fragment is detached.
        if (lesson == null || getContext() == null) {
            return;
        }
        // With a course, the session records its lessons and the current index, so the carousel
        // can reopen the lesson inside its collection.
        CRCollection course = readingList.getCourse();
        // A lone lesson through the primary constructor: the service itself skips a story chapter.
        StudySession session = course != null
                ? new StudySession(course, readingList.getCourseLessons(), readingList.getCurrentLessonIndex(), startTime)
                : new StudySession(StudySession.DocumentType.LESSON, lesson.getIdentifier(), 0, startTime,
                        new Date(), new Date(), false, lesson, null, null);
        ContinueStudyingService.Companion.obtain(getContext()).saveSession(session);
    }

    // endregion

    // region Loading

    /**
     * Downloaded media first, then the lesson cache under the CRD fingerprint, then the network.
     */
    private void loadLesson() {
        Context context = requireContext();
        String crd = null;
        MediaCache mediaCache = MediaCache.getInstance(context);
        // Downloaded media wins over the lesson cache; if it yields no CRD the lesson cache is
        // tried next.
        if (mediaCache.isDocumentCached(documentId, false)) {
            crd = mediaCache.readCrd(documentId);
        }
        LessonCache lessonCache = LessonCache.getInstance(context);
        // LessonCache.getInstance can return null here, in which case only the network is left.
        if (crd == null && lessonCache != null) {
            crd = lessonCache.readCrd(documentId, crdFingerprint);
        }
        if (crd != null) {
            loadMarqueeDocument(crd);
        } else {
            fetchCrd();
        }
    }

    private void fetchCrd() {
        crdRequest = new StringRequest(Request.Method.GET, crdUrl, response -> {
            crdRequest = null;
            // The fragment may have been detached while the request ran.
            if (!isAdded()) {
                return;
            }
            LessonCache lessonCache = LessonCache.getInstance(requireContext());
            // A null body or a missing lesson cache counts as a content error, not a network
            // error.
            if (response == null || lessonCache == null) {
                showErrorDialog(false);
                return;
            }
            // Written before parsing, under the same id and fingerprint that loadLesson reads
            // with.
            lessonCache.writeCrd(documentId, crdFingerprint, response);
            loadMarqueeDocument(response);
        }, error -> {
            crdRequest = null;
            if (isAdded()) {
                showErrorDialog(true);
            }
        });
        ApiClient.getInstance(requireContext()).addToRequestQueue(crdRequest);
    }

    private void loadMarqueeDocument(String crd) {
        crdData = crd;
        // The HSK setting is read at parse time; the result arrives in onDocumentLoaded through
        // the field-held callback.
        MarqueeDocument.load(crd, AppPreferences.requireInstance().isHskEnabled(), documentCallback);
    }

    private void onDocumentLoaded(MarqueeDocument marqueeDocument) {
        // Parsing can finish after the fragment was detached or its view destroyed.
        if (!isAdded() || getView() == null) {
            return;
        }
        // A null document means the CRD could not be parsed, so the content-error dialog closes
        // the reader.
        if (marqueeDocument == null) {
            showErrorDialog(false);
            return;
        }
        // Id, title and level come from the host, not from the CRD.
        marqueeDocument.identifier = documentId;
        marqueeDocument.title = documentTitle != null ? documentTitle : "";
        marqueeDocument.level = documentLevel != null ? documentLevel : "";
        document = marqueeDocument;

        Context context = requireContext();
        player = new MarqueePlayer();
        // wordIndex is -1 or the restored index and sets where reading starts.
        presenter = new MarqueePresenter(marqueeDocument, marqueeContainer, player, translationView,
                dictionaryView, controlBar, WordRepository.getInstance(context), wordIndex,
                AppPreferences.requireInstance().isHskEnabled(), false,
                AppPreferences.getTextDisplayMode(context), openSettings);
        presenter.setView(this);
        presenter.resetAudioProgress();
        marqueeContainer.setLessonStudied(ReadStore.getInstance(context).isRead(documentId));
        // The open settings' start time is in milliseconds, so 45000 is saved as 45.0 seconds;
        // without it the session starts at 0.
        saveStudySession(openSettings != null && openSettings.getStartTime() != null ? openSettings.getStartTime() / 1000.0 : 0);
        if (UserManager.getInstance(context).isGrammarInfoShown()) {
            showGrammarInfo();
        }
        // Audio loads only now, because loadAudio and onAudioLoaded both use the player and
        // presenter created above.
        loadAudio();
    }

    /**
     * Downloaded media first, then the lesson cache, else the audio is downloaded into the lesson
     * cache while the control bar shows the progress.
     */
    private void loadAudio() {
        Context context = requireContext();
        MediaCache mediaCache = MediaCache.getInstance(context);
        // Audio from the downloaded media goes straight to the player as bytes; if no bytes come
        // back the lesson cache is tried instead.
        if (mediaCache.isDocumentCached(documentId, false)) {
            byte[] audio = mediaCache.readAudioBytes(documentId);
            if (audio != null) {
                player.loadFromBytes(context, audio);
                presenter.refreshPlaybackUi();
                return;
            }
        }
        LessonCache lessonCache = LessonCache.getInstance(context);
        if (lessonCache == null || audioUrl == null) {
            return;
        }
        LessonCache.AudioEntry entry = lessonCache.audioEntry(documentId, audioFingerprint);
        // Audio already in the lesson cache under this fingerprint loads without a download.
        if (entry.exists()) {
            onAudioLoaded(entry);
            return;
        }
        // The presenter when the download starts. Each callback acts only while it is still the
        // current presenter, so a download that ends after onDestroyView (presenter null) or after
        // a reload (a new presenter) touches nothing.
        final MarqueePresenter audioPresenter = presenter;
        PendingTasks.load(audioUrl, entry, new DownloadTask.DownloadListener() {
            @Override
            public void onProgress(float progress) {
                if (presenter == audioPresenter) {
                    audioPresenter.setAudioProgress(progress);
                }
            }

            @Override
            public void onFinished(boolean success) {
                // A failed download hides the control bar; onAudioButtonClick can start it again.
                if (!success && presenter == audioPresenter) {
                    audioPresenter.hideControlBar();
                }
            }

            @Override
            public void onDownloaded(LessonCache.AudioEntry result) {
                if (presenter == audioPresenter && result != null) {
                    onAudioLoaded(result);
                }
            }
        });
    }

    private void onAudioLoaded(LessonCache.AudioEntry entry) {
        player.load(requireContext(), entry);
        presenter.refreshPlaybackUi();
    }

    private void showErrorDialog(boolean networkError) {
        // Not cancelable: the only way out is OK, which closes the reader, so a lesson that cannot
        // load never stays on screen empty.
        new AlertDialog.Builder(requireContext())
                .setTitle(networkError ? R.string.network_error_title : R.string.marquee_error_title)
                .setMessage(networkError ? R.string.network_error_message : R.string.marquee_error_message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> close())
                .show();
    }

    private void close() {
        // The host decides what closing means; without one the activity itself finishes.
        if (listener != null) {
            listener.onClose();
        } else if (getActivity() != null) {
            getActivity().finish();
        }
    }

    // endregion

    // region PresenterView

    /**
     * The finished-lesson view's study button: the lesson counts as read and the finished-reading
     * steps open over the text.
     */
    @Override
    public void onStudyLesson() {
        Context context = requireContext();
        ReadStore.getInstance(context).markRead(documentId);
        marqueeContainer.setLessonStudied(true);
        presenter.stopPlayback();

        // getCurrentLessonIndex is zero-based, so index 2 shows as lesson 3; without a reading
        // list it shows 1.
        int lessonNumber = readingList != null ? readingList.getCurrentLessonIndex() + 1 : 1;
        FinishedReadingFragment fragment = FinishedReadingFragment.newInstance(lessonNumber, false);
        fragment.setListener(this);
        fragment.setActionListener(this);
        if (readingList != null) {
            ListDocument lesson = readingList.getCurrentLesson();
            if (lesson != null) {
                // Opens the finished view with the rating the lesson already has.
                fragment.setSelectedRating(RatingStore.getInstance(context).getLessonRating(lesson));
            }
            fragment.setReadingList(readingList);
            // Starts fetching the next lesson while the finished view is on screen.
            readingList.startFetchNextLesson(context);
        }
        finishedContainer.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction()
                .replace(R.id.finished_reading_container, fragment)
                .commit();
    }

    /**
     * The finished-lesson view's repeat button.
     */
    @Override
    public void onRepeatLesson() {
        presenter.goToFirstPage(true);
    }

    /**
     * The finished-lesson view's dismiss button.
     */
    @Override
    public void onDismissLesson() {
        close();
    }

    @Override
    public void onForwardSwipe() {
        presenter.goToNextPage(true);
    }

    @Override
    public void onBackSwipe() {
        presenter.goToPreviousPage(true);
    }

    /**
     * A held word was let go: the context menu fades out.
     */
    @Override
    public void onContextMenuReleased() {
        fadeContextMenu(false);
    }

    /**
     * A tap on the download progress retries a failed download.
     */
    @Override
    public void onAudioButtonClick() {
        // A zero duration means no audio is loaded, as after a failed download; then the progress
        // resets and loading runs again, while with audio loaded the tap does nothing.
        if (player != null && player.getDuration() == 0) {
            presenter.resetAudioProgress();
            loadAudio();
        }
    }

    /**
     * The replay button: back to the start of the sentence being read, and play.
     */
    @Override
    public void onReplayRequested() {
        presenter.stopPlayback();
        presenter.resumeIfPaused();
    }

    /**
     * The grammar chip of the context menu (the word's grammar id is the text).
     */
    @Override
    public void copyText(String text) {
        ClipboardManager clipboard = requireContext().getSystemService(ClipboardManager.class);
        // The clip's label and its content are both the text.
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    @Override
    public void copyLabeledWord(BaseMarqueeWord word, String label) {
        ClipboardManager clipboard = requireContext().getSystemService(ClipboardManager.class);
        // The label names the clip; its content is the word's display text.
        clipboard.setPrimaryClip(ClipData.newPlainText(label, word.getDisplayText()));
    }

    /**
     * The info chip of the context menu: the word in the dictionary.
     */
    @Override
    public void showWordDetails(BaseMarqueeWord word) {
        try {
            Intent intent = new Intent(requireContext(), DictionaryActivity.class);
            // The word travels to the dictionary as JSON; if serializing fails the error is logged
            // and nothing opens.
            intent.putExtra(DictionaryActivity.Companion.getMarqueeWordStateExtra(),
                    JsonMapper.mapper().writeValueAsString(word));
            startActivity(intent);
        } catch (JsonProcessingException e) {
            Logger2.logException(e);
        }
    }

    /**
     * The whole page is on screen, so there is nothing to scroll.
     */
    @Override
    public void scrollToHighlight() {
    }

    @Override
    public void showDialog(DialogFragment dialog) {
        // Shown as a child of this fragment, with no tag.
        dialog.show(getChildFragmentManager(), null);
    }

    @Override
    public void clearSelection() {
        fadeContextMenu(false);
    }

    @Override
    public void showToast(String message) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void setContextAnchor(Rect rect) {
        fadeContextMenu(true);
    }

    @Override
    public ContextMenuView getContextMenu(int[] location) {
        // When an array is given, it is filled with the menu's screen coordinates, so the caller
        // can place things relative to it.
        if (location != null) {
            contextMenuView.getLocationOnScreen(location);
        }
        return contextMenuView;
    }

    /**
     * true hides the menu's chips (a word without meaning); false shows them.
     */
    @Override
    public void setContextMenuHidden(boolean hidden) {
        contextMenuView.setVisibility(hidden ? View.INVISIBLE : View.VISIBLE);
    }

    private void fadeContextMenu(boolean show) {
        // Cancelling first stops a running fade; cancelling a fade-out also drops its end action,
        // so a show right after a hide is not set GONE afterwards.
        contextMenuView.animate().cancel();
        if (show) {
            contextMenuView.setAlpha(0f);
            contextMenuView.setVisibility(View.VISIBLE);
            // Clears any listener left from an earlier animation on the same animator.
            contextMenuView.animate().alpha(1f).setDuration(150).setListener(null);
        } else if (contextMenuView.getVisibility() == View.VISIBLE) {
            // Fades out over 150 ms and only then sets GONE; a menu that is already hidden is left
            // as is.
            contextMenuView.animate().alpha(0f).setDuration(150).withEndAction(() ->
                    contextMenuView.setVisibility(View.GONE));
        }
    }

    private void showGrammarInfo() {
        ComposeView dialogView = new ComposeView(requireContext());
        GrammarInfoDialogKtKt.setGrammarInfoContent(dialogView);
        ((ViewGroup) requireView()).addView(dialogView);
    }

    // endregion

    // region SettingsListener

    @Override
    public void onGrammarHighlightChanged(boolean shown) {
        marqueeContainer.setGrammarHighlightVisible(shown);
    }

    @Override
    public void onHanziSystemChanged(boolean traditional) {
        if (presenter != null) {
            presenter.setUseTraditional(traditional);
        }
    }

    @Override
    public void onHskHintsChanged(boolean shown) {
        marqueeContainer.setHskHintsVisible(shown);
    }

    @Override
    public void onSentenceTranslationChanged(boolean shown) {
        translationView.showTranslation(!shown);
    }

    @Override
    public void onPinyinChanged(boolean shown) {
        marqueeContainer.setPinyinVisible(shown);
        controlBar.updateTransliterationFromSettings();
    }

    @Override
    public void onAutoChanged(boolean enabled) {
        if (presenter != null) {
            presenter.setAutoTransliteration(enabled);
        }
    }

    /**
     * The font row. Fonts are for subscribers; others get the premium note and no choice.
     */
    @Override
    public void onFontRequested(SettingsBottomSheet dialog) {
        Context context = requireContext();
        if (!UserManager.isSubscribed(context)) {
            Analytics.logPremiumInfoShown(Analytics.PremiumInfoCategory.FONT);
            new AlertDialog.Builder(context)
                    .setTitle(R.string.premium_content)
                    .setMessage(R.string.font_premium_message)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();
            return;
        }
        boolean complexScript = AppPreferences.requireInstance().isHskEnabled();
        ChineseFont[] fonts = ChineseFont.values();
        String[] names = new String[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            names[i] = fonts[i].getDisplayName(context);
        }
        new AlertDialog.Builder(context)
                .setSingleChoiceItems(names, AppPreferences.getCharacterSet(context).ordinal(), (picker, which) -> {
                    picker.dismiss();
                    ChineseFont font = fonts[which];
                    // When getAvailableFont returns the chosen font itself, it is usable now.
                    // Otherwise it is downloaded, and applyFont runs on the main thread through
                    // marqueeContainer.post when the download callback fires, whatever its result.
                    if (font.getAvailableFont(context, complexScript) == font) {
                        applyFont(font);
                    } else {
                        FontDownloader.INSTANCE.download(context, font, complexScript, result -> {
                            marqueeContainer.post(() -> applyFont(font));
                            return kotlin.Unit.INSTANCE;
                        });
                    }
                })
                .show();
        // The settings sheet is dismissed as soon as the font picker is shown.
        dialog.dismiss();
    }

    private void applyFont(ChineseFont font) {
        // The choice is saved even without a loaded lesson. The container's font changes only
        // while a presenter exists, and it gets the font that is actually available, which may
        // differ from the one chosen.
        AppPreferences.setCharacterSet(getContext(), font);
        if (presenter != null) {
            marqueeContainer.setFont(AppPreferences.getCharacterSet(requireContext()).getAvailableFont(requireContext(),
                    AppPreferences.requireInstance().isHskEnabled()));
        }
    }

    @Override
    public void onAboutRequested(SettingsBottomSheet dialog) {
        dialog.dismiss();
        showGrammarInfo();
    }

    @Override
    public void onTranscriptionChanged(TransliterationMode mode) {
        marqueeContainer.setTransliterationMode(mode);
    }

    /**
     * At the lowest level every word shows its reading, so the automatic choice has no effect.
     */
    @Override
    public boolean isAutoDisabled() {
        // Without a level the automatic choice stays enabled.
        return documentLevel != null
                && CoreWord.Level.parse(documentLevel).ordinal() <= CoreWord.Level.LEVEL_1.ordinal();
    }

    @Override
    public String getAutoStatus() {
        return getString(R.string.label_auto_status_all_words);
    }

    // endregion

    // region Finished reading

    @Override
    public void onLockChanged(boolean locked) {
        close();
    }

    @Override
    public void onRatingChanged(int rating) {
        if (readingList == null || readingList.getCurrentLesson() == null) {
            return;
        }
        RatingStore store = RatingStore.getInstance(requireContext());
        // For a multi-lesson reading list the rating goes to the whole course, otherwise to the
        // current lesson.
        if (readingList.isMultiLesson()) {
            store.setCourseRating(readingList.getCourse(), rating);
        } else {
            store.setLessonRating(readingList.getCurrentLesson(), rating);
        }
    }

    @Override
    public void onLearnedWordsSelected(List<FinishedReadingChartResponse.ReadWord> list) {
        openReadWords(list, "LEARNED");
    }

    @Override
    public void onNewWordsSelected(List<FinishedReadingChartResponse.ReadWord> list) {
        openReadWords(list, "NEW");
    }

    private void openReadWords(List<FinishedReadingChartResponse.ReadWord> list, String listType) {
        Intent intent = new Intent(requireContext(), FinishedReadingWordsActivity.class);
        // The list is copied into an ArrayList for ReadWordList; the raw CRD and the lesson's id,
        // title and level travel with it.
        intent.putExtra("reading_words", new ReadWordList(new ArrayList<>(list)));
        intent.putExtra("reading_words_document", crdData);
        intent.putExtra("doc_id", documentId);
        intent.putExtra("doc_title", documentTitle);
        intent.putExtra("doc_level", documentLevel);
        intent.putExtra("list_type", listType);
        startActivity(intent);
    }

    @Override
    public void onNextRequested() {
        openNextLesson();
    }

    @Override
    public void onPrimaryAction() {
        openNextLesson();
    }

    @Override
    public void onSecondaryAction() {
        close();
    }

    @Override
    public void onTertiaryAction() {
        if (listener != null) {
            listener.onGotoHome();
        } else {
            close();
        }
    }

    /**
     * A locked next lesson stays closed to users who have not subscribed.
     */
    private void openNextLesson() {
        Context context = requireContext();
        ListDocument next = readingList != null ? readingList.getNextLesson() : null;
        // With no next lesson or no host to open it, the reader closes instead.
        if (next == null || listener == null) {
            close();
            return;
        }
        // A locked lesson shows the locked dialog to non-subscribers, and the reader stays on the
        // finished view.
        if (next.isLocked() && !UserManager.isSubscribed(context)) {
            new LessonLockedDialog(context, R.string.lesson_locked_title, R.string.lesson_locked_message).show();
            return;
        }
        // The list is advanced and saved before handing off, so the stored reading list points at
        // the lesson being opened; the playback speed carries over, NORMAL if there is no
        // presenter.
        readingList.next();
        SessionStore.getInstance(context).save(SessionStore.Entry.ReadingList, readingList);
        listener.onNextLesson(next, presenter != null ? presenter.getPlaybackSpeed() : PlaybackSpeed.NORMAL);
    }

    // endregion
}
