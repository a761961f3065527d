/*
 * Holds transliterated word tokens together with display settings, and renders them through
 * transliteratedText. Two constructors tokenize a CoreWord with SentenceTokenizer, and a third
 * takes ready-made tokens. Each one fixes the granularity, colour, hint level and collapse flags.
 * Container maps the granularity to a line height and font size before delegating. The collapsed
 * flag lives in Compose state but is only assigned in the constructors.
 */
package app.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import app.dictionary.views.SentenceTokenizer
import app.ui.image.TranslitWordToken
import app.ui.image.transliteratedText
import org.pridara.duchinese.models.CoreWord

class TransliteratedTextContainer {
    private lateinit var tokens: List<TranslitWordToken>
    /**
     * Read through .value in Container, so the composition is subscribed to changes of this state.
     */
    private var collapsed = mutableStateOf(true)

    private var backgroundColor = Color(0xFF4281B6)
    private var type: SegmentGranularity = SegmentGranularity.BigWord
    private var displayMode: HintLevel? = null
    private val isWordType: Boolean
    private val collapseTranslit: Boolean

    /**
     * This is the word-card form. It tokenizes with no hint yet reports HintLevel.Word as the
     * display mode, and it uses Sentence sizing while still marking the content as a word. The
     * collapsed state and colour keep their defaults.
     */
    constructor(crWord: CoreWord, shouldCollapseTranslit: Boolean) {
        this.tokens = SentenceTokenizer.tokenizeWord(crWord, HintLevel.None)
        collapseTranslit = shouldCollapseTranslit
        isWordType = true
        displayMode = HintLevel.Word
        type = SegmentGranularity.Sentence
    }

    /**
     * Sentence granularity tokenizes as a sentence and turns off word styling and transliteration
     * collapsing. Word and BigWord tokenize with the given hint, or None when it is null, and turn
     * both on.
     */
    constructor(
        coreWord: CoreWord,
        initiallyCollapsed: Boolean,
        color: Color,
        type: SegmentGranularity,
        hintLevel: HintLevel? = null
    ) {
        collapsed = mutableStateOf(initiallyCollapsed)
        backgroundColor = color
        this.type = type

        tokens = when (type) {
            SegmentGranularity.Sentence -> SentenceTokenizer.tokenizeSentence(coreWord)
            SegmentGranularity.Word, SegmentGranularity.BigWord -> SentenceTokenizer.tokenizeWord( coreWord, hintLevel ?: HintLevel.None)
        }

        // This may stay null; Container then falls back to HintLevel.None.
        displayMode = hintLevel
        isWordType = type != SegmentGranularity.Sentence
        collapseTranslit = type != SegmentGranularity.Sentence
    }

    constructor(tokens: List<TranslitWordToken>) {
        this.tokens = tokens
        collapsed = mutableStateOf(true)
        backgroundColor = Color(0xFF4281B6)
        type = SegmentGranularity.Sentence

        displayMode = HintLevel.Word
        isWordType = false
        collapseTranslit = false
    }

    @Composable
    fun Container(modifier: Modifier = Modifier) {
        val isBigWord = type == SegmentGranularity.BigWord

        // For example, BigWord passes 60 as the single-line height and 17 as the dim font, while
        // Sentence passes 20 and 12.
        val singleLineHeight = when (type) {
            SegmentGranularity.Sentence -> 20
            SegmentGranularity.Word -> 34
            SegmentGranularity.BigWord -> 60
        }

        val dimFont = when (type) {
            SegmentGranularity.Sentence -> 12
            SegmentGranularity.Word -> 14
            SegmentGranularity.BigWord -> 17
        }
        transliteratedText(
            modifier,
            tokens,
            collapsed.value,
            backgroundColor,
            isBigWord,
            isWordType,
            singleLineHeight,
            dimFont,
            collapseTranslit,
            displayMode ?: HintLevel.None
        )
    }
}
