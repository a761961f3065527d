package app.hanzi

import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import org.pridara.duchinese.models.marquee.MarqueeWord2

/**
 * The dictionary form of a marquee word in both scripts, as saved in the words table: the lemma
 * when the word has one, else the word's own text. A word without two scripts gives the same text
 * twice.
 */
object HanziConverter {
    class Hanzi(val simplified: String, val traditional: String)

    fun convert(word: BaseMarqueeWord): Hanzi {
        if (word is MarqueeWord2) {
            return Hanzi(word.simplifiedLemmaOrText, word.traditionalLemmaOrHanzi)
        }
        val text = word.lemmaText ?: word.text
        return Hanzi(text, text)
    }

    /** The word as a Chinese marquee word, which every word of a Chinese lesson is. */
    fun toMarqueeWord(word: BaseMarqueeWord): MarqueeWord2 = word as MarqueeWord2
}
