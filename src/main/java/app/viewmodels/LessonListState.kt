/*
 * Three states a lesson list screen can be in: loading, a page of lessons with its result count
 * and more-loading flag, or an error message.
 */
package app.viewmodels

import app.study.FavoriteActionViewModel

sealed class LessonListState {
    data object Loading : LessonListState()
    data class Content(val lessons: List<FavoriteActionViewModel>,
                       val resultCount: Int = 0,
                       val isLoadingMore: Boolean = false) : LessonListState()
    data class Error(val message: String) : LessonListState()
}
