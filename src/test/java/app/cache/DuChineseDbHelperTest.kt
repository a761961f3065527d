/*
 * Robolectric checks of the database helper's schema steps, opening it at a chosen version so that
 * creating or upgrading the database runs. One case builds a database at version 16, checks the
 * words indexes, and checks that a repeated uuid is rejected. The other writes a favourite at
 * version 5, reopens at 16 and checks that the favourite became a lesson save still to sync.
 */
package app.cache

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteConstraintException
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DuChineseDbHelperTest {

    /** A fresh install replays every upgrade step; the words table must end with its indexes. */
    @Test
    fun freshInstallKeepsTheWordsIndexes() {
        // Reading writableDatabase opens the file and runs the create and upgrade steps.
        val db = DuChineseDbHelper(ApplicationProvider.getApplicationContext(), 16).writableDatabase
        val indexes = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'index' AND tbl_name = ?", arrayOf("words"))
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
        assertTrue(indexes.toString(), indexes.containsAll(listOf("ix_words_uuid", "ix_words_saved_at", "ix_words_due_at", "ix_words_text")))

        fun word(uuid: String) = ContentValues().apply {
            put("text", "你好"); put("uuid", uuid); put("saved_at", 1L)
        }
        db.insertOrThrow("words", null, word("u1"))
        // A second row with the same uuid must fail with a constraint error and leave one row, so
        // uuid is held unique.
        val duplicate = runCatching { db.insertOrThrow("words", null, word("u1")) }.exceptionOrNull()
        assertTrue(duplicate is SQLiteConstraintException)
        assertEquals(1L, android.database.DatabaseUtils.queryNumEntries(db, "words"))
    }

    /** An install at schema 5 keeps its saved lesson through the upgrade, as a save still to sync. */
    @Test
    fun upgradeFromVersion5KeepsTheFavoriteAsASave() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        DuChineseDbHelper(context, 5).apply {
            writableDatabase.insertOrThrow("favorites", null, ContentValues().apply {
                put("identifier", "101"); put("title", "我的家"); put("favorited_at", 7L)
            })
            // Closing first lets the version-16 helper open the file still at version 5 and
            // upgrade it.
            close()
        }
        DuChineseDbHelper(context, 16).writableDatabase
            .rawQuery("SELECT identifier, type, is_deleted, needs_sync FROM saves", null).use { c ->
                assertEquals(1, c.count)
                c.moveToFirst()
                // The expected values are the favourite's identifier, type "lesson", not deleted,
                // and needs_sync 1, so the next sync sends it; every column is read as a string.
                assertEquals(listOf("101", "lesson", "0", "1"), (0..3).map { c.getString(it) })
            }
    }
}
