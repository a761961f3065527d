/*
 * Typed route holding the lesson id and its source, DEEP_LINK by default.
 */
package app.navigation

import app.content2.Source
import kotlinx.serialization.Serializable

@Serializable
data class LessonDeepLinkRoute(
  val documentId: String,
  val source: Source = Source.DEEP_LINK
)
