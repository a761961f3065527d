package app.lesson.details

import org.pridara.duchinese.models.json.GrammarItem

/**
 * Only Success carries data. Its list can be empty, while Loading, Empty and Error hold none.
 */
sealed class GrammarState {
    object Loading : GrammarState()
    object Empty : GrammarState()
    object Error : GrammarState()
    data class Success(val data: List<GrammarItem>) : GrammarState()
}
