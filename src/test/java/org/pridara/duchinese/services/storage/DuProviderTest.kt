/*
 * Exercises the app's content provider directly through the ContentResolver. A word inserted with
 * explicit columns is queried back by its uuid. A lesson marked read through ReadStore shows as a
 * row in the read documents table. A favourite inserted on the favourites URI is read back through
 * the row URI that insert returned. Each cursor is opened with use, so it is closed even when an
 * assertion fails.
 */
package org.pridara.duchinese.services.storage

import android.content.ContentValues
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import app.cache.ReadStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.FavoritesContract
import org.pridara.duchinese.models.ReadDocumentsContract
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DuProviderTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun savedWordComesBackThroughQuery() {
        // A fresh uuid makes the selection match only this row.
        val uuid = CoreWord.generateUuid()
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("text", "你好")
            put("simplified_hanzi", "你好")
            put("transliteration", "nǐ hǎo")
            put("meaning", "hello")
            put("uuid", uuid)
            put("needs_sync", true)
            put("changed_at", now)
            // saved_at reuses now, so the query can check that the long value comes back
            // unchanged.
            put("saved_at", now)
        }
        assertNotNull(context.contentResolver.insert(CoreWord.WordColumns.CONTENT_URI, values))

        // The projection order fixes the indexes read below: 0 is text, 1 is meaning, 2 is
        // saved_at.
        context.contentResolver.query(
            CoreWord.WordColumns.CONTENT_URI, arrayOf("text", "meaning", "saved_at"), "uuid = ?", arrayOf(uuid), null
        )!!.use { cursor ->
            assertTrue(cursor.moveToFirst())
            assertEquals("你好", cursor.getString(0))
            assertEquals("hello", cursor.getString(1))
            assertEquals(now, cursor.getLong(2))
        }
    }

    @Test
    fun lessonMarkedReadShowsInReadDocuments() {
        // The identifier is any string here; it is not checked against a known lesson.
        ReadStore.getInstance(context).markRead("lesson-42")

        context.contentResolver.query(
            ReadDocumentsContract.ReadDocuments.CONTENT_URI, arrayOf("identifier", "is_deleted"),
            "identifier = ?", arrayOf("lesson-42"), null
        )!!.use { cursor ->
            assertEquals(1, cursor.count)
            cursor.moveToFirst()
            // is_deleted 0: marking a lesson read stores a live row, not a deleted one.
            assertEquals(0, cursor.getInt(1))
        }
        assertTrue(ReadStore.getInstance(context).isRead("lesson-42"))
    }

    @Test
    fun savedLessonComesBackThroughItsOwnUri() {
        val values = ContentValues().apply {
            put("type", "lesson"); put("identifier", "101"); put("favorited_at", 7L)
        }
        // insert returns the new row's URI; the !! fails the test if the provider rejected the
        // values.
        val uri = context.contentResolver.insert(FavoritesContract.Favorites.CONTENT_URI, values)!!

        // No selection is given, so the row URI alone must narrow the result to exactly one row.
        context.contentResolver.query(uri, arrayOf("identifier", "type"), null, null, null)!!.use { cursor ->
            assertEquals(1, cursor.count)
            cursor.moveToFirst()
            assertEquals("101", cursor.getString(0))
            assertEquals("lesson", cursor.getString(1))
        }
    }
}
