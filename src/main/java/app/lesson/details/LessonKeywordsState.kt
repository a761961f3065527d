/*
 * Models a lesson's keyword list in four states; only Success carries a KeywordItem list.
 */
package app.lesson.details

import org.pridara.duchinese.models.json.KeywordItem

sealed class LessonKeywordsState {
  data class Success(val data: List<KeywordItem>) : LessonKeywordsState()

  object Loading : LessonKeywordsState()

  object Empty : LessonKeywordsState()

  object Error : LessonKeywordsState()
}
