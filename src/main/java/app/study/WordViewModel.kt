/*
 * Holds one DictWord for display and exposes its fields, along with two Compose state lists that
 * dictionary lookups fill after construction. init starts those lookups, so both lists begin empty
 * and change only when the callbacks run. withCoreWord hands over the core word only when one is
 * present, and records it as learned first.
 */
package app.study

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import app.reader.study.DictionaryLookup
import app.reader.study.PhrasePlayer
import app.reader.study.WordSessionState
import app.ui.image.TranslitWordToken

class WordViewModel(
    val word: DictWord,
    val useTcHanzi: Boolean,
    val dictService: DictionaryLookup,
    private val wordService: WordSessionState?,
    val speechService: PhrasePlayer
) : ViewModel() {
    /**
     * marqueeWord and dictId are not set by the converters in WordState, so they stay null unless
     * a caller passes them.
     */
    data class DictWord(
        val primaryText: String,
        val secondaryText: String,
        val title: String,
        val transliteration: String,
        val meaning: String,
        val level: CoreWord.Level?,
        val sentenceDisplayTokens: List<TranslitWordToken>?,
        val sentenceMeaning: String,
        val word: CoreWord? = null,
        val marqueeWord: BaseMarqueeWord? = null,
        val dictId: String? = null,
        val speakWord: String = "",
    )
    /**
     * These lists are declared above init so that they already exist if a lookup callback fires
     * during construction.
     */
    val wordMatches = mutableStateOf<List<DictionaryEntryViewModel>>(emptyList())
    val characterMatches = mutableStateOf<List<DictionaryEntryViewModel>>(emptyList())
    private val textState = mutableStateOf("")
    /**
     * Empty, so that the converters can be called as WordViewModel.toWordData and so on.
     */
    companion object
    fun hasCoreWord(): Boolean = word.word != null

    fun hasSentenceTokens(): Boolean = word.sentenceDisplayTokens != null

    val meaning: String get() = word.meaning
    val transliteration: String get() = word.transliteration
    val primaryText: String get() = word.primaryText
    val secondaryText: String get() = word.secondaryText
    /**
     * Joins the token texts with no separator; gives an empty string when there are no tokens.
     */
    val sentenceText: String get() = word.sentenceDisplayTokens?.joinToString("") { it.text }.orEmpty()
    val sentenceMeaning: String get() = word.sentenceMeaning

    fun isCoreWordAvailable(): Boolean = word.word != null
    /**
     * Does nothing when the record has no core word. With a null wordService the callback still
     * runs, but nothing is marked learned.
     */
    fun withCoreWord(callback: (CoreWord) -> Unit) {
        val coreWord = word.word ?: return
        wordService?.markWordLearned(coreWord)
        callback(coreWord)
    }

    fun canUseDictionary(context: Context): Boolean {
        return UserManager.isSubscribed(context)
    }
    /**
     * Runs the lookups once per instance, so the matches belong to the word given at construction.
     */
    init {
        observeWord(word)
    }
}
