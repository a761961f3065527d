/*
 * Checks that SessionStore keeps entries across a process restart. newStore nulls the private
 * static sInstance by reflection, so getInstance builds a new store that must read back what an
 * earlier one saved. The test saves two lists of ListDocument and a LessonSection under three
 * separate entries. It reloads each with its declared type, then checks that clear leaves nothing
 * to load.
 */
package org.pridara.duchinese.services.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.json.Content
import org.pridara.duchinese.models.json.ListDocument
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /** A fresh store, as after the process restarts: the singleton is dropped. */
    private fun newStore(): SessionStore {
        // set(null, null) works because a static field takes no receiver; without the reset
        // getInstance would hand back the cached instance, and the loads would not show that
        // anything was written.
        SessionStore::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        return SessionStore.getInstance(context)
    }

    @Test
    fun savedStateComesBackInANewInstance() {
        // Level and synopsis are set as well so the reload can show they survive; the second
        // lesson has no synopsis.
        val course = listOf(ListDocument("101", "First lesson", level = "newbie", synopsis = "A start"),
            ListDocument("102", "Second lesson", level = "elementary"))
        val parents = listOf(ListDocument("201", "Chapter one", level = "intermediate"))
        val section = Content.LessonSection().apply { sectionName = "Latest"; items = course }
        newStore().apply {
            save(SessionStore.Entry.CourseLessons, course)
            save(SessionStore.Entry.ParentCollectionDocuments, parents)
            save(SessionStore.Entry.Section, section)
        }

        val store = newStore()
        // load is generic: the expected type on the left fixes its type argument.
        val lessons: List<ListDocument> = store.load(SessionStore.Entry.CourseLessons)
        assertEquals(listOf("101", "102"), lessons.map { it.identifier })
        assertEquals(listOf("newbie", "elementary"), lessons.map { it.level })
        assertEquals("A start", lessons[0].synopsis)
        // Same element type, own file.
        val others: List<ListDocument> = store.load(SessionStore.Entry.ParentCollectionDocuments)
        assertEquals(listOf("Chapter one"), others.map { it.title })
        // Loaded through the base type ListableSection, the value must still be a LessonSection,
        // so the subtype is kept in storage.
        val loaded: Content.ListableSection = store.load(SessionStore.Entry.Section)
        assertTrue(loaded is Content.LessonSection)
        assertEquals("Latest", loaded.sectionName)
        assertEquals(listOf("First lesson", "Second lesson"), loaded.items.map { (it as ListDocument).title })

        SessionStore.clear(context)
        // After clear, a fresh store returns null for an entry that had been saved.
        assertNull(newStore().load<Any>(SessionStore.Entry.CourseLessons))
    }
}
