/*
 * Tabs on the lesson details screen, each tied to its title string resource.
 */
package app.lesson.details

import androidx.annotation.StringRes

import org.pridara.duchinese.R

internal enum class LessonTab(
    @param:StringRes val titleRes: Int,
) {
    READING(R.string.lesson_tab_reading),
    KEYWORDS(R.string.lesson_tab_keywords),
    GRAMMAR(R.string.lesson_tab_grammar),
}
