/*
 * Maps the current row of an Android Cursor into a JsonWord or a ZhWord. Each read first builds a
 * map from column name to index, then pulls every field by name with the matching typed getter and
 * passes the values positionally to the model's constructor. The cursor must already sit on a row
 * and expose every named column. Nullable timestamps become null; JsonWord wraps millisecond
 * values in Date, while ZhWord keeps raw longs.
 */
package app.reader.study

import android.database.Cursor
import android.provider.BaseColumns
import org.pridara.duchinese.models.JsonWord
import org.pridara.duchinese.models.ZhWord
import java.util.Date

object CursorWordMapper {
    @JvmStatic
    private fun cursorToColumnMap(cursor: Cursor): MutableMap<String, Int> {
        // The LinkedHashMap keeps the cursor's column order. The map is rebuilt on every read, so
        // reading many rows repeats this scan each time.
        val colMap: MutableMap<String, Int> = LinkedHashMap()

        for (columnName in cursor.columnNames) {
            colMap[columnName] = cursor.getColumnIndex(columnName)
        }

        return colMap
    }

    @JvmStatic
    fun readJsonWord(cursor: Cursor): JsonWord {
        // Each lookup uses `!!`, so a column missing from the query projection throws a
        // NullPointerException instead of falling back to a default.
        val colMap = cursorToColumnMap(cursor)
        // Arguments are positional and must follow JsonWord's constructor order. Nullable date
        // columns are checked with isNull first, so a NULL yields null rather than a Date built
        // from getLong. is_deleted is read as an integer, and any non-zero value means true.
        return JsonWord(
            cursor.getString(colMap["uuid"]!!),
            cursor.getString(colMap["simplified_hanzi"]!!),
            cursor.getString(colMap["text"]!!),
            cursor.getString(colMap["transliteration"]!!),
            cursor.getString(colMap["meaning"]!!),
            cursor.getInt(colMap["level"]!!),
            cursor.getString(colMap["sentence_sc"]!!),
            cursor.getString(colMap["sentence"]!!),
            cursor.getString(colMap["sentence_translit"]!!),
            cursor.getString(colMap["sentence_meaning"]!!),
            Date(cursor.getLong(colMap["saved_at"]!!)),
            if (cursor.isNull(colMap["studied_at"]!!)) null else Date(cursor.getLong(colMap["studied_at"]!!)),
            if (cursor.isNull(colMap["due_at"]!!)) null else Date(cursor.getLong(colMap["due_at"]!!)),
            cursor.getInt(colMap["success_count"]!!),
            cursor.getInt(colMap["failure_count"]!!),
            cursor.getFloat(colMap["easiness"]!!),
            cursor.getInt(colMap["score"]!!),
            cursor.getString(colMap["document_identifier"]!!),
            cursor.getString(colMap["document_title"]!!),
            (cursor.getInt(colMap["is_deleted"]!!) != 0),
            if (cursor.isNull(colMap["changed_at"]!!)) null else Date(cursor.getLong(colMap["changed_at"]!!)),
            cursor.getString(colMap["sentence_idx"]!!),
            cursor.getString(colMap["sentence_pinyined_string"]!!),
        )
    }

    @JvmStatic
    fun readZhWord(cursor: Cursor): ZhWord {
        val colMap = cursorToColumnMap(cursor)
        // Unlike JsonWord, this uses the row's _ID rather than uuid, keeps timestamps as longs,
        // and skips is_deleted and changed_at. The sentence columns also come in a different
        // order, so the positions must match ZhWord's constructor.
        return ZhWord(
            cursor.getInt(colMap[BaseColumns._ID]!!),
            cursor.getString(colMap["text"]!!),
            cursor.getString(colMap["simplified_hanzi"]!!),
            cursor.getString(colMap["transliteration"]!!),
            cursor.getString(colMap["meaning"]!!),
            cursor.getInt(colMap["level"]!!),
            cursor.getString(colMap["sentence_translit"]!!),
            cursor.getString(colMap["sentence"]!!),
            cursor.getString(colMap["sentence_sc"]!!),
            cursor.getString(colMap["sentence_meaning"]!!),
            cursor.getLong(colMap["saved_at"]!!),
            if (cursor.isNull(colMap["studied_at"]!!)) null else cursor.getLong(colMap["studied_at"]!!),
            if (cursor.isNull(colMap["due_at"]!!)) null else cursor.getLong(colMap["due_at"]!!),
            cursor.getInt(colMap["success_count"]!!),
            cursor.getInt(colMap["failure_count"]!!),
            cursor.getFloat(colMap["easiness"]!!),
            cursor.getInt(colMap["score"]!!),
            cursor.getString(colMap["document_identifier"]!!),
            cursor.getString(colMap["document_title"]!!),
            cursor.getString(colMap["sentence_idx"]!!),
            cursor.getString(colMap["sentence_pinyined_string"]!!),
        )
    }
}
