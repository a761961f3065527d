/*
 * Holds a collection's lesson count, read count, level and item name in Compose state, set only
 * through the two factories and loadProgress. create takes the values directly. fromCollection
 * derives them from the favorite's collection and returns null when there is none. loadProgress
 * later recounts only the read lessons, leaving the count, level and name as they were built.
 */
package app.study

import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.downloads.DownloadManager
import db.itemName
import levels.CollectionLevelMapper
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.json.Studiable
import org.pridara.duchinese.models.json.collection

class LessonProgressViewModel private constructor() : ViewModel() {

    companion object Factory {

        fun create(
            lessonCount: Int,
            lessonsRead: Int,
            lessonLevel: CoreWord.Level?,
            itemName: String,
        ): LessonProgressViewModel {
            val model = LessonProgressViewModel()
            model.updateLessonCount(lessonCount)
            model.updateLessonsRead(lessonsRead)
            model.updateLevel(lessonLevel)
            model.updateItemName(itemName)
            return model
        }

        fun fromCollection(
            favorite: Studiable,
            userLessonService: DownloadManager,
        ): LessonProgressViewModel? {
            val collection = favorite.collection ?: return null
            val model = LessonProgressViewModel()
            model.updateLessonCount(collection.lessonCount)
            // A lesson counts as read when the download manager reports its document read.
            model.updateLessonsRead(collection.countCompletedLessons(userLessonService))
            model.updateLevel(CollectionLevelMapper.toLevel(collection))
            model.updateItemName(collection.type.itemName())
            return model
        }


    }

    /**
     * Both factories set all four values before returning the model.
     */
    private val lessonCountState = mutableStateOf(0)
    private val lessonsReadState = mutableStateOf(0)
    private val levelState = mutableStateOf<CoreWord.Level?>(null)
    private val itemNameState = mutableStateOf("")

    fun loadProgress(userLessonService: DownloadManager, favorite: Studiable) {
        // Without a collection, the previous read count is kept rather than reset.
        val collection = favorite.collection ?: return
        updateLessonsRead(collection.countCompletedLessons(userLessonService))
    }

    private fun updateItemName(value: String) { itemNameState.value = value }
    private fun updateLessonCount(value: Int) { lessonCountState.value = value }
    private fun updateLevel(value: CoreWord.Level?) { levelState.value = value }
    private fun updateLessonsRead(value: Int) { lessonsReadState.value = value }

    /**
     * progressFraction is the read count over the lesson count, but at least 0.04. For example, 3
     * of 4 gives 0.75, 1 of 40 gives 0.025 raised to 0.04, and a zero count gives 0.04 without
     * dividing.
     */
    val itemName: String get() = itemNameState.value
    val lessonCount: Int get() = lessonCountState.value
    val level: CoreWord.Level? get() = levelState.value
    val lessonsRead: Int get() = lessonsReadState.value
    // Never below a small visible minimum
    val progressFraction: Float get() = if (lessonCount == 0) 0.04f else kotlin.math.max(0.04f, lessonsRead.toFloat() / lessonCount)

}
