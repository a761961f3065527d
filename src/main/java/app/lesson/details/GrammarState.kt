package app.lesson.details

import org.pridara.duchinese.models.json.GrammarItem

/**
 * Only Success carries data. Its list can be empty, while Loading and Error hold none.
 */
sealed class GrammarState {
    object Loading : GrammarState()
    object Error : GrammarState()
    data class Success(val data: List<GrammarItem>) : GrammarState()
}
