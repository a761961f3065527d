package app.dictionary.views

import app.compose.HintLevel
import app.ui.image.TranslitWordToken
import db.MarqueeDocument
import org.json.JSONException
import org.json.JSONObject
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.ZhWord
import org.pridara.duchinese.viewModel.greatJob.MatchingWord

/**
 * Splits a saved word, or its sentence, into display tokens: one per character with its pinyin
 * syllable, or one per multi-character segment where the pinyin does not split by character.
 */
object SentenceTokenizer {

    /**
     * The word alone. Its tokens are highlighted unless built at HintLevel.None.
     */
    fun tokenizeWord(coreWord: CoreWord, hintLevel: HintLevel): List<TranslitWordToken> {
        val text = coreWord.primaryText
        val highlighted = hintLevel != HintLevel.None
        val syllables = coreWord.transliteration?.trim()?.split(" ")?.filter { it.isNotEmpty() } ?: emptyList()
        if (syllables.size == text.length) {
            return text.mapIndexed { i, c -> TranslitWordToken(c.toString(), syllables[i], highlighted) }
        }
        return listOf(TranslitWordToken(text, coreWord.transliteration ?: "", highlighted))
    }

    fun tokenize(zhWord: ZhWord): List<TranslitWordToken> = tokenizeSentence(zhWord)

    /** The sentence around a word of a lesson, one token a word, with the matched word highlighted. */
    fun tokenizeMatch(matchingWord: MatchingWord, document: MarqueeDocument): List<TranslitWordToken> {
        val start = document.getSentenceRange(matchingWord.index).start
        return document.getWordsInSentence(matchingWord.index).mapIndexed { i, word ->
            TranslitWordToken(word.displayText, word.segmentReading ?: "", start + i == matchingWord.index)
        }
    }

    /**
     * The word's sentence, read by character offset from the sentence pinyin JSON (keys "4" for
     * one character, "4-5" for a segment), with the characters in sentenceIndexes ([start,
     * length]) highlighted. Without that JSON the sentence is one token holding its whole pinyin.
     */
    fun tokenizeSentence(coreWord: CoreWord): List<TranslitWordToken> {
        val sentence = coreWord.primarySentence
        val indexes = coreWord.sentenceIndexes
        val wordRange = if (indexes.size == 2) indexes[0] until indexes[0] + indexes[1] else IntRange.EMPTY
        val json = (coreWord as? ZhWord)?.sentencePinyinedString?.let {
            try {
                JSONObject(it)
            } catch (error: JSONException) {
                null
            }
        } ?: return listOf(TranslitWordToken(sentence, coreWord.sentenceTranslit ?: "", false))

        // Segment keys "start-end" give the segment's end offset by its start offset
        val segmentEnds = HashMap<Int, Int>()
        for (key in json.keys()) {
            val bounds = key.split("-")
            if (bounds.size == 2) {
                val start = bounds[0].toIntOrNull() ?: continue
                segmentEnds[start] = bounds[1].toIntOrNull() ?: continue
            }
        }

        val tokens = ArrayList<TranslitWordToken>()
        var i = 0
        while (i < sentence.length) {
            val end = segmentEnds[i]?.coerceAtMost(sentence.length - 1)
            if (end != null && end >= i) {
                tokens.add(TranslitWordToken(sentence.substring(i, end + 1), json.optString("$i-${segmentEnds[i]}"), i in wordRange))
                i = end + 1
            } else {
                tokens.add(TranslitWordToken(sentence[i].toString(), json.optString("$i"), i in wordRange))
                i++
            }
        }
        return tokens
    }
}
