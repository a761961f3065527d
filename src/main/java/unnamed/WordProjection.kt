package unnamed

import android.provider.BaseColumns

/**
 * Columns of the words table (DuChineseDbHelper) that CursorWordMapper reads.
 */
object WordProjection {
    /**
     * Everything readJsonWord needs, for the rows sent by sync.
     */
    @JvmStatic
    fun syncProjection(): Array<String> = arrayOf(
        BaseColumns._ID, "uuid", "simplified_hanzi", "text", "transliteration", "meaning", "level",
        "sentence_sc", "sentence", "sentence_translit", "sentence_meaning", "saved_at", "studied_at",
        "due_at", "success_count", "failure_count", "easiness", "score", "document_identifier",
        "document_title", "is_deleted", "changed_at", "sentence_idx", "sentence_pinyined_string",
    )

    /**
     * Every column of the table, so one cursor serves readZhWord and readJsonWord.
     */
    @JvmStatic
    fun fullProjection(): Array<String> =
        syncProjection() + arrayOf("translit_romanized", "translit_sort", "needs_sync")
}
