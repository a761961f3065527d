/*
 * Holds one shared composable lambda that draws EmptyLessonsView with a null argument.
 */
package app.homescreen

import androidx.compose.runtime.Composable

internal object FilteredLessonListSingletons {
  val emptyLessonsContent: @Composable () -> Unit = {
    EmptyLessonsView(null)
  }
}
