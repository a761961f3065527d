/*
 * Defines the shared contract for a word shown in a marquee. Rank and pin state are mutable; every
 * other property is abstract and filled in by subclasses. From those properties the class derives
 * the grammar highlight flag, lesson membership and the romanized flag.
 */
package org.pridara.duchinese.models.marquee

import app.resources.ReleaseFlags.isBeta
import app.resources.ReleaseFlags.isStable
import furigana.isKana
import org.pridara.duchinese.models.CharacterLevelLookup
import org.pridara.duchinese.models.CoreWord
import textlayout.LexicalPart

abstract class BaseMarqueeWord {

    abstract var rank: Int

    abstract var isPinned: Boolean

    abstract val isPrompted: Boolean

    abstract val grammarId: String?

    val isGrammarHighlighted: Boolean
        get() {
            return grammarId != null && !isGrammarHighlightHidden
        }

    abstract val isGrammarHighlightHidden: Boolean

    abstract val hasMeaning: Boolean

    abstract val isQuizzable: Boolean

    abstract val hasKanjiInText: Boolean

    /**
     * Uses the text's looked-up level. Non-quizzable words and words whose level is UNKNOWN never
     * count. A lessonLevel of NONE accepts every remaining word. Otherwise the release flags pick
     * how levels are compared: isBeta admits levels at or below lessonLevel, isStable admits
     * levels at or above it, and with neither flag set every word is admitted.
     */
    fun isInLesson(lessonLevel: CoreWord.Level, levelChars: CharacterLevelLookup): Boolean {
        // Only quizzable words whose text has a known level can be in a lesson
        val level = levelChars.getLevelOfText(text)
        if (!isQuizzable || level == CoreWord.Level.UNKNOWN) return false

        if (lessonLevel == CoreWord.Level.NONE) {
            return true
        } else {
            if (isBeta) {
                return lessonLevel >= level
            } else if (isStable) {
                return lessonLevel <= level
            } else {
                return true
            }
        }

    }

    abstract val lemmaText: String?

    abstract val displayText: String

    abstract val lemmaReading: String?

    abstract val level: CoreWord.Level

    abstract val segments: ArrayList<LexicalPart>

    abstract val readings: Array<String>

    private fun isRomanizableText(text: String): Boolean {
        return text.isKana()
    }

    abstract val meaning: String?

    abstract val lemmaRomajiNonNull: String

    abstract val isVisible: Boolean

    abstract val text: String

    abstract val sortOrder: Int

    /**
     * Is true only when segmentReading is non-null and passes isKana. A null reading gives false.
     */
    val isRomanized: Boolean
        get() {
            return segmentReading?.let {
                isRomanizableText(it)
            } ?: false
        }

    abstract val segmentReading: String?

    abstract val isComplexScript: Boolean

    /**
     * Is true only for a grammarId that is neither null nor empty; subclasses may override it.
     */
    open fun hasGrammarId(): Boolean {
        return !grammarId.isNullOrEmpty()
    }

    abstract val isHighlighted: Boolean

    abstract val isSilentWord: Boolean
}
