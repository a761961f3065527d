package testing

import android.content.Context
import app.cache.WordRepository
import db.MarqueeDocument
import java.io.File
import org.pridara.duchinese.models.CoreWord

/** Words of a stand-in lesson saved in the app's store, as the reader saves them. */
object SavedWords {
    fun lesson(id: String): MarqueeDocument =
        MarqueeDocument.parse(File("stubs/server/data/lessons/$id.crd.json").readText(), false)!!
            .apply { identifier = id; title = "Lesson $id" }

    /** Saves the first word of the lesson written [hanzi], for each of them; returns them as stored. */
    fun save(context: Context, lessonId: String, vararg hanzi: String): List<CoreWord> {
        val document = lesson(lessonId)
        val words = WordRepository.getInstance(context)
        for (text in hanzi) {
            words.insertWord(document.marqueeWords.indexOfFirst { it.text == text }, document)
        }
        return hanzi.map { text -> words.getRecentWords().first { it.primaryText == text } }
    }

    /** Rates a word as a review does (5 got it, 3 almost, 2 forgot) and stores it. */
    fun rate(context: Context, word: CoreWord, quality: Int) {
        word.updateForResponse(quality)
        WordRepository.getInstance(context).updateWord(word)
    }
}
