package sorting

import org.pridara.duchinese.models.ZhWord
import java.text.DateFormat
import java.text.Normalizer
import java.util.Date
import java.util.Locale

/**
 * Splits a sorted word list into groups: a row opens a new group when its title differs from the
 * previous row's.
 */
abstract class WordSorter {
    abstract fun groupTitle(word: ZhWord): String

    fun isNewGroup(previous: ZhWord?, current: ZhWord): Boolean =
        previous == null || groupTitle(previous) != groupTitle(current)
}

/** Groups by the first letter of the pinyin, tone marks dropped. */
class PinyinSorter : WordSorter() {
    override fun groupTitle(word: ZhWord): String {
        val plain = Normalizer.normalize(word.transliteration ?: "", Normalizer.Form.NFD)
        val letter = plain.firstOrNull { it.isLetter() } ?: return "#"
        return letter.uppercase(Locale.ENGLISH)
    }
}

/** Groups by the due text shown on the rows ("Due now", "Due in 3 days", "Not studied"). */
class DueSorter : WordSorter() {
    override fun groupTitle(word: ZhWord): String = word.dueDaysTitle
}

/** Groups by the lesson the word was saved from. */
class SourceSorter : WordSorter() {
    override fun groupTitle(word: ZhWord): String = word.documentTitle ?: "No lesson"
}

/** Groups by the day the word was saved. */
class SavedAtSorter : WordSorter() {
    override fun groupTitle(word: ZhWord): String =
        DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(word.savedAt))
}
