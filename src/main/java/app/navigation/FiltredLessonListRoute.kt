/*
 * Declares a serializable navigation destination for a filtered lesson list, carrying title,
 * section, optional start path, source and extra parameters.
 */
package app.navigation

import app.content2.Source
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("org.pridara.duchinese.ui.navigation.FiltredLessonListRoute")
data class FiltredLessonListRoute(
    val title: String,
    val initialUrlPath: String?,
    val sectionName: String,
    val source: Source,
    val initialParams: Map<String, String> = emptyMap(),
)
