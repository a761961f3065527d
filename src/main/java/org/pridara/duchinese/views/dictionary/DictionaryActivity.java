/*
 * Opens a dictionary entry screen from one of three intent inputs: a word id, a JSON marquee word
 * or a JSON matching word, tried in that order. onCreate turns the first input present into a
 * DictionaryState, then builds a DictionaryViewModel through a factory that also receives a
 * navigator, an activity log and, only for the id input, the word store. Compose content then
 * renders that view model through DictionaryContent and DictionaryScreen. The Companion exposes
 * the three extra keys so callers can build the launching intent.
 */
package org.pridara.duchinese.views.dictionary;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.compose.ComponentActivityKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.lifecycle.ViewModelProvider;

import java.io.IOException;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import org.pridara.duchinese.models.json.MarqueeWord;
import org.pridara.duchinese.viewModel.greatJob.MatchingWord;

import viewmodels.DictionaryViewModel;
import viewmodels.DictionaryViewModelFactory;

import data.AppPrefs;
import data.Word;

import study.ActivityLog;
import study.ActivityNavigator;

import store.WordStore;

import util.JsonMapperHolder;
import util.Logger;

public final class DictionaryActivity extends ComponentActivity {
    
    public static final Companion companion = new Companion(null);
    
    private static final String wordIdExtra;
    
    private static final String marqueeWordStateExtra;
    
    private static final String matchingWordExtra;

    static {
        // Callers must put extras under these exact keys, and at least one of them must carry a
        // usable value or onCreate throws.
        wordIdExtra = "org.pridara.duchinese.WORD_ID";
        marqueeWordStateExtra = "org.pridara.duchinese.EXTRA_MARQUEE_WORD_STATE";
        matchingWordExtra = "org.pridara.duchinese.EXTRA_MATCHING_WORD";
    }

    public static final String getMarqueeWordStateExtra() {
        return marqueeWordStateExtra;
    }

    public static final String getMatchingWordExtra() {
        return matchingWordExtra;
    }

    public static final String getWordIdExtra() {
        return wordIdExtra;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 is the "no id" sentinel, so an intent that carries -1 as an id counts as having no
        // id.
        int wordId = getIntent().getIntExtra(wordIdExtra, -1);
        String marqueeWordStateJson = getIntent() == null ? null : getIntent().getStringExtra(marqueeWordStateExtra);
        String matchingWordJson = getIntent() == null ? null : getIntent().getStringExtra(matchingWordExtra);

        // At least one input is required: an id other than -1, or a non-empty marquee JSON, or a
        // non-empty matching JSON. For example, id -1, marquee "" and matching null fails here
        // before any state is built.
        if (!(wordId != -1 || !(marqueeWordStateJson == null || marqueeWordStateJson.length() == 0) || !(matchingWordJson == null || matchingWordJson.length() == 0)))
            throw new IllegalStateException("Check failed.".toString());

        boolean isTraditional = AppPrefs.isTraditional(this);

        // The word store is only fetched on the id path, so the factory receives null for either
        // JSON input.
        WordStore wordStore = null;
        DictionaryViewModel.DictionaryState dialogState;

        // The id wins when several inputs are present, and the JSON extras are then ignored.
        if (wordId != -1) {
            wordStore = WordStore.get(this);
            DictionaryViewModel.Companion companion = DictionaryViewModel.companion;
            Word _word = wordStore.getWord(wordId);
            dialogState = companion.fromWord(_word, isTraditional);
        } else if (marqueeWordStateJson != null && marqueeWordStateJson.length() != 0) {

            MarqueeWord marqueeWord = null;
            try {
                // A parse failure is logged and leaves the state null, which ends the activity
                // below instead of crashing it.
                marqueeWord = JsonMapperHolder.reader().readValue(marqueeWordStateJson, MarqueeWord.class);
                DictionaryViewModel.Companion companion = DictionaryViewModel.companion;
                dialogState = companion.fromMarqueeWord(marqueeWord, isTraditional);
            } catch (IOException e) {
                Logger.logError(e);
                dialogState = null;
            }
        } else {
            // Reached only with a non-empty matching JSON, which the check above guarantees.
            MatchingWord matchingWord = null;
            try {
                matchingWord = JsonMapperHolder.reader().readValue(matchingWordJson, MatchingWord.class);
                DictionaryViewModel.Companion companion = DictionaryViewModel.companion;
                dialogState = companion.fromMatchingWord(matchingWord, isTraditional);
            } catch (IOException e) {
                Logger.logError(e);
                dialogState = null;
            }
        }

        // Any path that yields no state closes the screen before a view model or content is
        // created.
        if (dialogState == null) {
            finish();
            return;
        }

        ActivityLog activityLog = new ActivityLog();
        Intrinsics.checkNotNull(dialogState);

        ActivityNavigator navigator = new ActivityNavigator(this, isTraditional);
        DictionaryViewModelFactory factory = new DictionaryViewModelFactory(dialogState, isTraditional,
                navigator, wordStore, activityLog);

        // ViewModelProvider keeps an existing view model across recreation and uses the factory
        // only when none exists, so after a configuration change the freshly built state is not
        // applied to a retained view model.
        final DictionaryViewModel viewModel = new ViewModelProvider(this, factory).get(DictionaryViewModel.class);

        ComponentActivityKt.setContent(this, null,
                (Function2) ComposableLambdaKt.composableLambdaInstance(-1533891739, true, new DictionaryContent(viewModel, this)));
    }

    /**
     * Static holder whose getters return the same extra keys as the outer static getters.
     */
    public static final class Companion {
        
        /**
         * Only used with a null marker by the static field; it just delegates to the private
         * constructor.
         */
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        public final String getMarqueeWordStateExtra() {
            return DictionaryActivity.getMarqueeWordStateExtra();
        }

        public final String getMatchingWordExtra() {
            return DictionaryActivity.getMatchingWordExtra();
        }

        public final String getWordIdExtra() {
            return DictionaryActivity.getWordIdExtra();
        }

        private Companion() {
        }
    }
}
