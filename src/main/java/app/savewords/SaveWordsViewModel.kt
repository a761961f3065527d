/*
 * Turns finished-reading words into selectable sections and saves the chosen ones through
 * SaveService. Construction runs loadSections, which wraps saveService.matchingWords(readWords)
 * and splits the wrappers with buildSections into Compose state. The UI calls the select and
 * deselect methods, which add or remove wrapper ids in selectedIds. It then calls onSaveClicked,
 * which either raises confirmSaveShown or goes straight to saveSelected. saveSelected saves the
 * selected words, rebuilds the sections, flips saveEnabledState, shows the saved message for one
 * second and logs the count.
 */
package app.savewords

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import app.content2.Analytics
import app.content2.Source
import app.flashcards.SaveService
import db.MarqueeDocument
import org.pridara.duchinese.models.json.FinishedReadingChartResponse
import org.pridara.duchinese.viewModel.greatJob.MatchingWord
import java.util.UUID

class SaveWordsViewModel(
    private val saveService: SaveService,
    private val readWords: ArrayList<FinishedReadingChartResponse.ReadWord>,
    val listType: WordListType,
    val document: MarqueeDocument
) : ViewModel() {

    enum class WordListType {
        NEW,
        LEARNED;

        val source: Source
            get() = when (this) {
                NEW -> Source.NEW_WORDS
                LEARNED -> Source.LEARNED_WORDS
            }

        val label: String
            get() = when (this) {
                NEW -> "New Words"
                LEARNED -> "Learned Words"
            }
    }

    /**
     * The last wrappers built by loadSections; each reload replaces them with new wrappers and new
     * ids.
     */
    private var items: List<ReadWordViewModel> = listOf()
    /**
     * Set by selectSection and cleared by deselectSection; deselectWord leaves it alone.
     * onSaveClicked uses it to choose between confirming and saving at once.
     */
    private val sectionSelected = mutableStateOf(false)
    /**
     * Holds wrapper ids, so it only matches the sections built by the current loadSections call;
     * the contains checks in the select methods keep each id once.
     */
    private val selectedIds = mutableStateListOf<UUID>()

    val sections: MutableState<List<ReadSectionViewModel>> = mutableStateOf(listOf())
    val saveEnabledState = mutableStateOf(false)
    val confirmSaveShown = mutableStateOf(false)
    val savedMessageState = mutableStateOf(false)
    /**
     * Null unless updateSaveState finds saving enabled and both sections present.
     */
    val savableCount: MutableState<Int?> = mutableStateOf(null)
    val saveDialogMessage: String
        get() = "Do you want to save ${selectedIds.size} words as flashcards?"
    val savedMessage = "Saved!"

    /**
     * Runs loadSections at construction, so saveService must already be able to answer
     * matchingWords.
     */
    init {
        loadSections()
    }

    // Words already in the flashcards come first, the savable ones after them.
    private fun buildSections(words: List<ReadWordViewModel>): List<ReadSectionViewModel> {
        // Zero words give no sections. Otherwise only non-empty groups are added, so there are one
        // or two sections. For example, 5 words with 2 having a crWord give [saved(2),
        // savable(3)].
        if (words.isEmpty()) return listOf()

        val sections = arrayListOf<ReadSectionViewModel>()

        val savedWords = ArrayList(words.filter { it.hasCrWord() })
        if (savedWords.isNotEmpty()) {
            sections.add(
                ReadSectionViewModel(false, savedWords)
            )
        }

        val unsavedWords = ArrayList(words.filter { !it.hasCrWord() })
        if (unsavedWords.isNotEmpty()) {
            sections.add(
                ReadSectionViewModel(true, unsavedWords)
            )
        }

        return sections
    }

    /**
     * Each call posts its own reset on the main looper, 1000 ms later.
     */
    private fun showSaved(success: Boolean) {
        savedMessageState.value = true
        Handler(Looper.getMainLooper()).postDelayed({
            savedMessageState.value = false
        }, 1000)
    }

    fun updateSaveState() {
        // Flips the flag rather than setting it, so each call reverses the last state.
        saveEnabledState.value = !saveEnabledState.value
        savableCount.value =
            if (saveEnabledState.value && sections.value.size == 2) {
                sections.value.last().words.size + 1
            } else {
                null
            }
    }

    fun loadSections() {
        items = saveService.matchingWords(readWords)
            .map { matchingWord: MatchingWord ->
                ReadWordViewModel(matchingWord)
            }
        sections.value = buildSections(items)
    }

    fun deselectSection(section: ReadSectionViewModel) {
        // A set of the section's ids lets removeAll drop each of them from selectedIds.
        val sectionWordIds = section.words.map { it.id }.toSet()
        selectedIds.removeAll(sectionWordIds)
        // Clears the section flag even if another section's ids are still selected.
        sectionSelected.value = false
    }

    fun deselectWord(word: ReadWordViewModel) {
        selectedIds.remove(word.id)
    }

    fun isSectionSelected(section: ReadSectionViewModel): Boolean {
        val sectionWordIds = section.words.map { it.id }.toSet()
        // True only when every id of this section is in selectedIds.
        return sectionWordIds.all { selectedIds.contains(it) }
    }

    fun isWordSelected(word: ReadWordViewModel): Boolean {
        return selectedIds.contains(word.id)
    }

    fun canSave(): Boolean {
        // Both a non-empty selection and the enabled flag are needed.
        return selectedIds.isNotEmpty() && saveEnabledState.value
    }

    fun onSaveClicked() {
        // After a section selection, the code only sets confirmSaveShown; a word-only selection saves
        // at once.
        if (sectionSelected.value) {
            confirmSaveShown.value = true
        } else {
            saveSelected()
        }
    }

    fun saveSelected() {
        // Collects the selected words in section order, saved section first.
        val matchingWords = sections.value.flatMap { section ->
            section.words.filter { selectedIds.contains(it.id) }.map { it.matchingWord }
        }
        // Cleared before saving. loadSections then makes wrappers with new ids, so old ids could
        // never match again.
        selectedIds.clear()

        // The result only reaches showSaved.
        val success = saveService.saveWords(matchingWords)
        // Rebuilds the sections from saveService so they reflect the save just made.
        loadSections()
        updateSaveState()
        showSaved(success)

        // Logs how many words were passed to saveWords, whatever the result.
        Analytics.logLessonFinishedSaveWords(matchingWords.size, listType.source)
    }

    fun selectSection(section: ReadSectionViewModel) {
        section.words.map { it.id }.forEach {
            if (!selectedIds.contains(it)) {
                selectedIds.add(it)
            }
        }
        // Makes the next onSaveClicked ask for confirmation instead of saving.
        sectionSelected.value = true
    }

    fun selectWord(word: ReadWordViewModel) {
        if (!selectedIds.contains(word.id)) {
            selectedIds.add(word.id)
        }
    }
}
