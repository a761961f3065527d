/*
 * Hands ViewModelProvider a SaveWordsViewModel built from the four stored arguments.
 */
package app.savewords

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.flashcards.SaveService
import db.MarqueeDocument
import org.pridara.duchinese.models.json.FinishedReadingChartResponse

class SaveWordsViewModelFactory(
    private val saveService: SaveService,
    private val readWords: ArrayList<FinishedReadingChartResponse.ReadWord>,
    private val listType: SaveWordsViewModel.WordListType,
    private val document: MarqueeDocument
): ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T: ViewModel> create(modelClass: Class<T>): T {
        // Accepts SaveWordsViewModel or any supertype that it can be assigned to.
        if (modelClass.isAssignableFrom(SaveWordsViewModel::class.java)) {
            return SaveWordsViewModel(saveService, readWords, listType, document) as T
        }
        // Any other requested class fails here.
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
