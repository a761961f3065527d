/*
 * Opens a dictionary entry for one word, built from whichever intent extra is present: a stored
 * word id, a serialized marquee word, or a serialized matching word plus its document. It turns
 * that input into a WordViewModel.DictWord and passes it to WordViewModelFactory. The factory also
 * gets the HSK preference, a dictionary service, a TTS player and, for the id case only, the word
 * repository. DictionaryView then renders the result in Compose. Any input that yields no word
 * closes the activity before content is set.
 */
package org.pridara.duchinese.ui.views.dictionary

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.compose.rememberNavController
import app.cache.WordRepository
import app.content2.JsonMapper
import app.content2.Logger2
import app.dictionary.views.AppTheme
import db.MarqueeDocument
import app.reader.study.createDictionaryServiceForActivity
import app.reader.study.TtsPhrasePlayer
import app.resources.ReleaseFlags
import app.study.WordViewModel
import app.study.WordViewModelFactory
import app.study.toMarqueeWordData
import app.study.toMatchingWordData
import app.study.toWordData
import com.fasterxml.jackson.databind.ObjectMapper
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import org.pridara.duchinese.models.marquee.MarqueeWord
import org.pridara.duchinese.models.marquee.MarqueeWord2
import org.pridara.duchinese.viewModel.greatJob.MatchingWord
import java.io.IOException

class DictionaryActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // -1 is the absent marker, so a real word id of -1 cannot be requested through this extra.
        val wordId = intent.getIntExtra(wordIdExtra, -1)
        val marqueeWordState = intent?.getStringExtra(marqueeWordStateExtra)
        val matchingWordState = intent?.getStringExtra(matchingWordExtra)
        val document = intent?.getStringExtra(documentExtra)
        // Throws IllegalStateException when none of the three inputs is given. When several are
        // given, the id wins, then the marquee state, then the matching word.
        check(wordId != -1 || !marqueeWordState.isNullOrEmpty() || !matchingWordState.isNullOrEmpty())

        val isHskEnabled = AppPreferences.requireInstance().isHskEnabled()

        val wordRepository: WordRepository?
        val dictWord: WordViewModel.DictWord? = if (wordId != -1) {
            val wordRepo = WordRepository.getInstance(this)
            wordRepository = wordRepo
            wordRepo.findById(wordId)?.let { word -> WordViewModel.toWordData(word, isHskEnabled) }
        } else if (!marqueeWordState.isNullOrEmpty()) {
            wordRepository = null
            val mapper = ObjectMapper()
            // The release flag decides which model class wraps the same parsed JSON tree.
            val marqueeWord: BaseMarqueeWord = if (ReleaseFlags.isStable()) {
                MarqueeWord2(mapper.readTree(marqueeWordState))
            } else {
                MarqueeWord(mapper.readTree(marqueeWordState))
            }
            WordViewModel.toMarqueeWordData(marqueeWord, isHskEnabled)
        } else {
            wordRepository = null
            val reader = JsonMapper.objectReader()
            try {
                val matchingWord = reader.readValue(matchingWordState, MatchingWord::class.java)
                val doc = reader.readValue(document, MarqueeDocument::class.java)
                WordViewModel.toMatchingWordData(matchingWord, isHskEnabled, doc)
            } catch (e: IOException) {
                Logger2.logException(e)
                null
            }
        }
        // If the word isn't found, for whatever reason, just close the window.
        if (dictWord == null) {
            finish()
            return
        }

        val ttsPlayer = TtsPhrasePlayer()
        val dictionaryService = createDictionaryServiceForActivity()
        val viewModelFactory = WordViewModelFactory(
            dictWord,
            isHskEnabled,
            dictionaryService,
            wordRepository,
            ttsPlayer,
        )
        // The provider keys the ViewModel to this activity. After a configuration change, it
        // returns the retained instance, and the factory with its freshly parsed word is not used
        // again.
        val viewModel = ViewModelProvider(this, viewModelFactory)[WordViewModel::class.java]

        setContent {
            AppTheme {
                DictionaryView(
                    viewModel = viewModel,
                    onWordSelected = {},
                    navController = rememberNavController(),
                    onDismiss = { finish() },
                )
            }
        }
    }

    companion object {
        /**
         * Callers must store their values under these exact keys for onCreate to find them.
         */
        val wordIdExtra = "org.pridara.duchinese.WORD_ID"
        val marqueeWordStateExtra = "org.pridara.duchinese.EXTRA_MARQUEE_WORD_STATE"
        val matchingWordExtra = "org.pridara.duchinese.EXTRA_MATCHING_WORD"
        val documentExtra = "org.pridara.duchinese.EXTRA_DOCUMENT"
    }
}
