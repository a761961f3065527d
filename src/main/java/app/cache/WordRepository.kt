/*
 * Reads and writes study words through the content provider at CoreWord.WordColumns.CONTENT_URI,
 * and gives the study session counts, lookups and edits through WordSessionState. Successful local
 * writes call notifyChange, which posts a sync request, and softDeleteWords and updateWord also
 * set needs_sync. During sync, rows come from getUnsyncedCursor. markSynced and applyRemoteWords
 * then queue ContentProviderOperations into a batch that the caller owns and must apply. Every row
 * filter starts from ACTIVE_SELECTION, which hides soft-deleted rows, and the time-based filters
 * embed the current clock each time they are read.
 */
package app.cache

import android.annotation.SuppressLint
import android.content.ContentProviderOperation
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.util.Pair
import app.content2.JsonMapper
import app.hanzi.HanziConverter
import app.reader.study.CursorWordMapper
import app.reader.study.WordRecordMapper
import app.reader.study.WordSessionState
import app.reader.study.WordUpdateMapper
import app.resources.ReleaseFlags
import app.text.searchSelection
import app.text.searchSelectionArgsCount
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JsonNode
import db.MarqueeDocument
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.JsonWord
import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import unnamed.WordProjection

class WordRepository private constructor(context: Context) : WordSessionState {
    private val context: Context = context.applicationContext

    /**
     * Counts matching rows with a COUNT(*) projection and takes no selection arguments, so the
     * caller passes a complete SQL fragment. A null cursor or an empty result gives 0.
     */
    private fun countRows(selection: String): Int {
        context.contentResolver.query(
            CoreWord.WordColumns.CONTENT_URI,
            arrayOf("COUNT(*)"),
            selection,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return 0
    }

    private fun notifyChange() {
        StorageNotificationHelper.postNeedSync()
    }

    /**
     * Appends one searchSelection clause per keyword, joined with AND, and adds "%keyword%" once
     * for each placeholder reported by searchSelectionArgsCount. For example, "ni hao" with a
     * count of 3 gives two clauses and six args: three "%ni%" followed by three "%hao%". A null or
     * empty filter returns listSelection unchanged with null args.
     */
    private fun buildFilterQuery(listSelection: String, filterString: String?): Pair<String, Array<String>?> {
        val selection = StringBuilder(listSelection)
        var selectionArgs: Array<String>? = null
        if (filterString != null && filterString.isNotEmpty()) {
            // Trailing empty tokens are dropped, but leading whitespace leaves an empty first
            // token, which becomes the pattern "%%".
            val filterKeywords = filterString.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val columnCount = CoreWord.WordColumns.searchSelectionArgsCount()
            val llapWordArgs = ArrayList<String>(filterKeywords.size * columnCount)
            for (keyword in filterKeywords) {
                selection.append(" AND ").append(CoreWord.WordColumns.searchSelection())
                val arg = "%$keyword%"
                for (i in 0 until columnCount) {
                    llapWordArgs.add(arg)
                }
            }
            selectionArgs = llapWordArgs.toTypedArray()
        }
        return Pair(selection.toString(), selectionArgs)
    }

    fun queryWords(listSelection: String, filterString: String?, sortOrder: String?): Cursor? {
        val selection = buildFilterQuery(listSelection, filterString)
        return context.contentResolver.query(
            CoreWord.WordColumns.CONTENT_URI,
            WordProjection.fullProjection(),
            selection.first,
            selection.second,
            sortOrder
        )
    }

    // Words studied since local midnight that are not yet due again.
    private fun getStudiedTodaySelection(): String {
        val zoneId = ZoneId.systemDefault()
        val today = LocalDate.now(zoneId)
        // Epoch seconds times 1000 gives milliseconds, the same unit that
        // System.currentTimeMillis() supplies for the due_at comparison.
        val startMillis = today.atStartOfDay(zoneId).toEpochSecond() * 1000L
        // Taking the next day's start of day, rather than adding 24 hours, keeps the window right
        // on days with a daylight-saving shift.
        val endMillis = today.plusDays(1).atStartOfDay(zoneId).toEpochSecond() * 1000L
        return ACTIVE_SELECTION +
            " AND studied_at >= " + startMillis +
            " AND studied_at < " + endMillis +
            " AND due_at > " + System.currentTimeMillis()
    }

    /**
     * Returns null both when no row has this _id and when that row is soft-deleted.
     */
    fun findById(dbId: Int): CoreWord? {
        context.contentResolver.query(
            CoreWord.WordColumns.CONTENT_URI,
            WordProjection.fullProjection(),
            ACTIVE_SELECTION + " AND _id = ?",
            arrayOf(dbId.toString()),
            null
        )?.use { cursor ->
            if (cursor.moveToNext()) {
                return CursorWordMapper.readZhWord(cursor)
            }
        }
        return null
    }

    /**
     * The caller owns and must close this cursor. markSynced reads its sync projection back
     * through readJsonWord.
     */
    fun getUnsyncedCursor(): Cursor? {
        return context.contentResolver.query(
            CoreWord.WordColumns.CONTENT_URI,
            WordProjection.syncProjection(),
            "needs_sync = 1",
            null,
            null
        )
    }

    /**
     * The cursor is rewound so the caller can pass one it has already iterated. One update
     * clearing needs_sync is queued per row, matched by uuid. A row whose changedAt is after
     * deadline is skipped and stays flagged, so getUnsyncedCursor returns it again. With a null
     * deadline or null changedAt, every row is cleared. Nothing is written until the caller
     * applies the batch.
     */
    fun markSynced(cursor: Cursor, batch: MutableList<ContentProviderOperation>, deadline: Date?) {
        cursor.moveToPosition(-1)
        while (cursor.moveToNext()) {
            val word = CursorWordMapper.readJsonWord(cursor)
            val changedAt = word.changedAt
            if (changedAt != null && deadline != null && changedAt.after(deadline)) {
                continue
            }
            val values = ContentValues().apply {
                put("needs_sync", false)
            }
            batch.add(
                ContentProviderOperation.newUpdate(CoreWord.WordColumns.CONTENT_URI)
                    .withValues(values)
                    .withSelection("uuid = ?", arrayOf(word.uuid))
                    .build()
            )
        }
    }

    /**
     * Maps each array element to a JsonWord and queues a delete if it is marked deleted, or an
     * upsert otherwise. The method returns false at the first element that fails to map, and
     * operations already added for earlier elements stay in the batch. An empty node returns true.
     */
    fun applyRemoteWords(wordsNode: JsonNode, batch: MutableList<ContentProviderOperation>): Boolean {
        for (node in wordsNode) {
            val reader = JsonMapper.reader()
            val word = try {
                reader.treeToValue(node, JsonWord::class.java)
            } catch (ignored: JsonProcessingException) {
                return false
            }
            if (word.isDeleted) {
                batch.add(buildDeleteOperation(word.uuid))
            } else {
                batch.add(buildUpsertOperation(word))
            }
        }
        return true
    }

    private fun buildDeleteOperation(uuid: String): ContentProviderOperation {
        return ContentProviderOperation.newDelete(CoreWord.WordColumns.CONTENT_URI)
            .withSelection("uuid = ?", arrayOf(uuid))
            .build()
    }

    /**
     * Insert versus update is decided by querying now, when the operation is built, not when the
     * batch is applied. Two elements carrying the same new uuid in one batch therefore both become
     * inserts.
     */
    private fun buildUpsertOperation(word: JsonWord): ContentProviderOperation {
        val uuid = word.uuid
        val values = WordRecordMapper.fromJsonWord(word)
        if (existsByUuid(uuid)) {
            return ContentProviderOperation.newUpdate(CoreWord.WordColumns.CONTENT_URI)
                .withValues(values)
                .withSelection("uuid = ?", arrayOf(word.uuid))
                .build()
        }
        return ContentProviderOperation.newInsert(CoreWord.WordColumns.CONTENT_URI)
            .withValues(values)
            .build()
    }

    /**
     * A null cursor counts as not existing, which leads buildUpsertOperation to insert.
     */
    private fun existsByUuid(uuid: String): Boolean {
        context.contentResolver.query(
            CoreWord.WordColumns.CONTENT_URI,
            arrayOf("_id"),
            "uuid = ?",
            arrayOf(uuid),
            null
        )?.use { cursor ->
            return cursor.count > 0
        }
        return false
    }

    fun softDeleteWord(wordId: Int): Boolean {
        return softDeleteWords(intArrayOf(wordId))
    }

    /**
     * Ids are updated one by one and the changed-row counts are summed; ids matching no row add
     * nothing. Rows stay in the table with is_deleted set, so ACTIVE_SELECTION hides them, while
     * needs_sync and changed_at queue them for upload. notifyChange runs once if any row changed.
     * An empty array returns false.
     */
    fun softDeleteWords(wordIds: IntArray): Boolean {
        var updated = 0
        for (wordId in wordIds) {
            val idString = wordId.toString()
            val uri = CoreWord.WordColumns.CONTENT_URI
            val where = "_id = ?"
            val args = arrayOf(idString)
            val now = System.currentTimeMillis()
            val values = ContentValues().apply {
                put("is_deleted", true)
                put("needs_sync", true)
                put("changed_at", now)
            }
            updated += context.contentResolver.update(uri, values, where, args)
        }
        if (updated > 0) {
            notifyChange()
            return true
        }
        return false
    }

    fun updateWord(word: CoreWord): Boolean {
        // changed_at is stamped with the current time and the row is flagged for sync.
        val values = toContentValues(word, true, System.currentTimeMillis())
        val rowsUpdated = context.contentResolver.update(
            CoreWord.WordColumns.CONTENT_URI,
            values,
            "_id = ?",
            arrayOf(word.dbId.toString())
        )
        if (rowsUpdated > 0) {
            notifyChange()
            return true
        }
        return false
    }

    private fun toContentValues(word: CoreWord, needsSync: Boolean, changedAt: Long): ContentValues {
        // Only these columns reach the update, so the row's text, meaning and deletion state stay
        // as stored.
        val values = ContentValues()
        values.put("due_at", word.dueAt)
        values.put("success_count", word.successCount)
        values.put("failure_count", word.failureCount)
        values.put("easiness", word.easiness)
        values.put("score", word.score)
        values.put("needs_sync", needsSync)
        values.put("studied_at", word.studiedAt)
        values.put("changed_at", changedAt)
        return values
    }

    fun updateWordWithDocument(wordToUpdate: CoreWord, newWordIndex: Int, document: MarqueeDocument): Boolean {
        // The values come from WordUpdateMapper, and the row is matched by wordToUpdate's dbId.
        val values = WordUpdateMapper.toUpdateValues(wordToUpdate, newWordIndex, document)
        val rowsUpdated = context.contentResolver.update(
            CoreWord.WordColumns.CONTENT_URI,
            values,
            "_id = ?",
            arrayOf(wordToUpdate.dbId.toString())
        )
        if (rowsUpdated > 0) {
            notifyChange()
            return true
        }
        return false
    }

    override val totalWords: Int get() {
        return countRows(ACTIVE_SELECTION)
    }

    override val correctCount: Int get() {
        // Counts the rows matched by getStudiedTodaySelection.
        return countRows(getStudiedTodaySelection())
    }

    override fun markWordLearned(word: CoreWord) {
        // Learning a word soft-deletes it, which removes it from every ACTIVE_SELECTION count and
        // syncs it as deleted.
        softDeleteWord(word.dbId)
    }

    override val remainingCount: Int get() {
        return countRows(DUE_SELECTION)
    }

    override val currentIndex: Int get() {
        // Returns the count of RELEARNING_SELECTION rows: score at most 100, at least one failure,
        // and not yet due.
        return countRows(RELEARNING_SELECTION)
    }

    override fun insertWords(wordIndexes: List<Int>, document: MarqueeDocument): Boolean {
        // Inserts continue past failures, and the result turns false if any insert returned a null
        // uri. notifyChange runs even when the list is empty or every insert failed.
        var result = true
        for (wordIndex in wordIndexes) {
            val values = WordRecordMapper.toDocumentValues(wordIndex, document)
            val rowUri = context.contentResolver.insert(CoreWord.WordColumns.CONTENT_URI, values)
            if (rowUri == null) {
                result = false
            }
        }
        notifyChange()
        return result
    }

    override val streak: Int get() {
        // Counts studied words with easiness of at least 2.2.
        return countRows(LEARNED_SELECTION)
    }

    override val level: Int get() {
        // Counts studied words with easiness below 2.2.
        return countRows(STRUGGLING_SELECTION)
    }

    override fun findWord(
        marqueeWord: BaseMarqueeWord,
        checkMeaning: Boolean,
        equalMeaning: Boolean,
    ): CoreWord? {
        // Stable releases match on the traditional form from HanziConverter; other builds use the
        // lemma text, falling back to the surface text.
        val text = if (ReleaseFlags.isStable()) {
            HanziConverter.convert(marqueeWord).traditional
        } else {
            marqueeWord.lemmaText ?: marqueeWord.text
        }
        val transliteration = marqueeWord.lemmaRomajiNonNull
        // A null meaning is compared as an empty string.
        val meaning = marqueeWord.meaning ?: ""
        val selection: String
        val args: Array<String>
        // With both flags, the meaning must match. With checkMeaning alone, the meaning must
        // differ. Without checkMeaning, the meaning is ignored and equalMeaning has no effect.
        if (checkMeaning && equalMeaning) {
            selection = ACTIVE_SELECTION + " AND text = ? AND transliteration = ? AND meaning = ?"
            args = arrayOf(text, transliteration, meaning)
        } else if (checkMeaning && !equalMeaning) {
            selection = ACTIVE_SELECTION + " AND text = ? AND transliteration = ? AND meaning <> ?"
            args = arrayOf(text, transliteration, meaning)
        } else {
            selection = ACTIVE_SELECTION + " AND text = ? AND transliteration = ?"
            args = arrayOf(text, transliteration)
        }
        // LIMIT 1 is carried inside the sort-order string, so only the most recently saved match
        // is read.
        context.contentResolver.query(
            CoreWord.WordColumns.CONTENT_URI,
            WordProjection.fullProjection(),
            selection,
            args,
            "saved_at DESC LIMIT 1"
        )?.use { cursor ->
            if (cursor.moveToNext()) {
                return CursorWordMapper.readZhWord(cursor)
            }
        }
        return null
    }

    override val progress: Int get() {
        // Counts active words that have never been studied.
        return countRows(NEW_SELECTION)
    }

    fun insertWord(wordIndex: Int, document: MarqueeDocument): Boolean {
        val values = WordRecordMapper.toDocumentValues(wordIndex, document)
        val rowUri = context.contentResolver.insert(CoreWord.WordColumns.CONTENT_URI, values)
        // Unlike insertWords, notifyChange runs only when the insert returned a row uri.
        if (rowUri != null) {
            notifyChange()
            return true
        }
        return false
    }

    /**
     * Returns due or never-studied words, newest saved first. Both the LIMIT in the sort order and
     * the size check cap the list at 100.
     */
    fun getRecentWords(): List<CoreWord> {
        val cursor = context.contentResolver.query(
            CoreWord.WordColumns.CONTENT_URI,
            WordProjection.fullProjection(),
            DUE_SELECTION,
            null,
            "saved_at DESC LIMIT 100"
        )
        val words = ArrayList<CoreWord>()
        cursor?.use {
            while (it.moveToNext() && words.size < 100) {
                words.add(CursorWordMapper.readZhWord(it))
            }
        }
        return words
    }

    /**
     * Returns every relearning row in the provider's default order, with no cap, unlike
     * getRecentWords.
     */
    fun getRelearningWords(): List<CoreWord> {
        val cursor = context.contentResolver.query(
            CoreWord.WordColumns.CONTENT_URI,
            WordProjection.fullProjection(),
            RELEARNING_SELECTION,
            null,
            null
        )
        val words = ArrayList<CoreWord>()
        cursor?.use {
            while (it.moveToNext()) {
                words.add(CursorWordMapper.readZhWord(it))
            }
        }
        return words
    }

    companion object {
        /**
         * The stored instance holds the application context taken in the constructor.
         */
        @SuppressLint("StaticFieldLeak")
        private var instance: WordRepository? = null

        /**
         * Every call takes the companion's lock. The first caller's context creates the instance,
         * and contexts passed later are ignored.
         */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): WordRepository {
            if (instance == null) {
                instance = WordRepository(context)
            }
            return instance!!
        }

        @JvmStatic
        val ACTIVE_SELECTION: String get() =
            "is_deleted = 0"

        /**
         * These are getters, so each read embeds the current time. Due means due_at has been
         * reached or the word was never studied.
         */
        val DUE_SELECTION: String get() =
            ACTIVE_SELECTION + " AND (due_at <= " + System.currentTimeMillis() + " OR studied_at IS NULL)"

        /**
         * due_at is compared with the clock at the moment of reading, so rows move out of this set
         * as they become due.
         */
        val RELEARNING_SELECTION: String get() =
            ACTIVE_SELECTION + " AND score <= 100 AND failure_count != 0 AND due_at > " + System.currentTimeMillis()

        @JvmStatic
        val NEW_SELECTION: String get() =
            ACTIVE_SELECTION + " AND studied_at IS NULL"

        /**
         * A NULL studied_at fails the != 0 test in SQL, so never-studied words fall in neither
         * LEARNED_SELECTION nor STRUGGLING_SELECTION.
         */
        @JvmStatic
        val LEARNED_SELECTION: String get() =
            ACTIVE_SELECTION + " AND studied_at != 0 AND easiness >= 2.2"

        @JvmStatic
        val STRUGGLING_SELECTION: String get() =
            ACTIVE_SELECTION + " AND studied_at != 0 AND easiness < 2.2"
    }
}
