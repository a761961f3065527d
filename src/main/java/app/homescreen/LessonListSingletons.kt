/*
 * Holds one composable lambda that draws nothing, for use as empty content.
 */
package app.homescreen

import androidx.compose.runtime.Composable

internal object LessonListSingletons {
  val emptyContent: @Composable () -> Unit = {}
}
