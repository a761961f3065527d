/*
 * Defines the two states of the lesson names list: idle, or loaded items.
 */
package app.lesson.details

import org.pridara.duchinese.models.json.KeywordItem

sealed class LessonNamesState {
    object Idle : LessonNamesState()
    data class Success(val data: List<KeywordItem>) : LessonNamesState()
}
