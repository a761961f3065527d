/*
 * Wraps a ReaderSection in Compose state, so subclasses can replace it through setSection and
 * readers of getSection see the new value. The title and the default subtitle both come from the
 * section's name. createSectionItem picks the subclass from the section's type, and only
 * ListSection is given the Context.
 */
package app.viewmodels

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import api.models.SectionType
import app.sections.BrowseSection
import app.sections.ListSection
import app.sections.SeriesSection
import app.sections.TopicsSection
import org.pridara.duchinese.models.api.ReaderSection
import org.pridara.duchinese.models.json.Studiable

open class SectionItem(section: ReaderSection) {
    private val section = mutableStateOf(section)

    /**
     * The base type has no data of its own, so every subclass must override this.
     */
    open fun getStudiables(): List<Studiable> {
        throw NotImplementedError("This method must be overridden by a subclass")
    }

    fun getTitle(): String {
        return getSection().name
    }

    open val subtitle: String
        get() = getSection().name

    fun getSection(): ReaderSection {
        return section.value
    }

    open fun refresh() {
        setSection(getSection())
    }

    protected fun setSection(section: ReaderSection) {
        this.section.value = section
    }

    open fun onAttached() {
    }

    /**
     * Items of different subclasses are equal when they wrap equal sections; hashCode follows the
     * same rule.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is SectionItem) return false
        return getSection() == o.getSection()
    }

    override fun hashCode(): Int {
        return getSection().hashCode()
    }

    companion object {
        fun createSectionItem(context: Context, section: ReaderSection): SectionItem {
            val type = section.type

            // The `when` has no else branch, so each SectionType needs a case here for this to
            // compile.
            return when (type) {
                SectionType.LIST -> ListSection(context, section)
                SectionType.SERIES -> SeriesSection(section)
                SectionType.TOPICS -> TopicsSection(section)
                SectionType.BROWSE -> BrowseSection(section)
            }
        }
    }
}
