/*
 * Maps content URIs under one authority onto the app's local SQLite tables for query, insert,
 * update and delete, and adds two read-only joined views of saved items. Each call first resolves
 * its URI through the static matcher. Collection routes act on the whole table with the caller's
 * selection, while single-row routes add an _id condition taken from the second path segment.
 * Writes go through the DuChineseDbHelper built in onCreate, and each write notifies the
 * ContentResolver so cursors registered in query can refresh. Some insert routes are checked by
 * contract validators, and applyBatch runs a list of operations in one transaction.
 */
package org.pridara.duchinese.services.storage;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import db.Rating;

import java.util.ArrayList;

import org.pridara.duchinese.models.CoreWord;
import org.pridara.duchinese.models.StudySession;
import org.pridara.duchinese.models.UserPreference;
import org.pridara.duchinese.models.UserReadingSession;
import org.pridara.duchinese.models.CourseContract;
import org.pridara.duchinese.models.FavoritesContract;
import org.pridara.duchinese.models.LessonContract;
import org.pridara.duchinese.models.ReadDocumentsContract;
import org.pridara.duchinese.models.WeeklyReadingAchievement;

import app.cache.DuChineseDbHelper;

public class DuProvider extends ContentProvider {

    /**
     * Each collection route has an odd code, and its single-row route uses the next even code; "#"
     * accepts only digits. Codes 5 and 6 are read-only joins: insert, update and delete reject
     * them.
     */
    private static final UriMatcher uriMatcher;
    static {
        // Unregistered URIs match as NO_MATCH, which no case handles, so every switch below falls
        // to its default branch and throws IllegalArgumentException for them.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("org.pridara.duchinese.provider", "courses", 1);
        uriMatcher.addURI("org.pridara.duchinese.provider", "courses/#", 2);
        uriMatcher.addURI("org.pridara.duchinese.provider", "favorites", 3);
        uriMatcher.addURI("org.pridara.duchinese.provider", "favorites/#", 4);
        uriMatcher.addURI("org.pridara.duchinese.provider", "favorites_with_documents", 5);
        uriMatcher.addURI("org.pridara.duchinese.provider", "favorites_sample", 6);
        uriMatcher.addURI("org.pridara.duchinese.provider", "lessons", 7);
        uriMatcher.addURI("org.pridara.duchinese.provider", "lessons/#", 8);
        uriMatcher.addURI("org.pridara.duchinese.provider", "read_documents", 9);
        uriMatcher.addURI("org.pridara.duchinese.provider", "read_documents/#", 10);
        uriMatcher.addURI("org.pridara.duchinese.provider", "words", 11);
        uriMatcher.addURI("org.pridara.duchinese.provider", "words/#", 12);
        uriMatcher.addURI("org.pridara.duchinese.provider", "ratings", 13);
        uriMatcher.addURI("org.pridara.duchinese.provider", "ratings/#", 14);
        uriMatcher.addURI("org.pridara.duchinese.provider", "study_sessions", 15);
        uriMatcher.addURI("org.pridara.duchinese.provider", "study_sessions/#", 16);
        uriMatcher.addURI("org.pridara.duchinese.provider", "reading_sessions", 17);
        uriMatcher.addURI("org.pridara.duchinese.provider", "reading_sessions/#", 18);
        uriMatcher.addURI("org.pridara.duchinese.provider", "user_preferences", 19);
        uriMatcher.addURI("org.pridara.duchinese.provider", "user_preferences/#", 20);
        uriMatcher.addURI("org.pridara.duchinese.provider", "weekly_reading_achievements", 21);
        uriMatcher.addURI("org.pridara.duchinese.provider", "weekly_reading_achievements/#", 22);
    }

    /**
     * Assigned once in onCreate and used by every other method; the framework calls onCreate
     * first, so the other methods assume this is non-null.
     */
    private DuChineseDbHelper dbHelper;

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentProviderResult[] results;

        db.beginTransaction();
        try {
            // An empty list gives an empty result array and commits a transaction that changed
            // nothing.
            int numOperations = operations.size();
            results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing the partly filled results array and the current index lets an operation
                // use back-references to earlier results, such as a row id returned by an insert
                // two steps before.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // This line is reached only if no operation threw. If any did, endTransaction in the
            // finally block rolls back every earlier operation in the batch, and the exception
            // propagates to the caller.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        return results;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int count;
        // Route names and table names differ for two routes: the favorites routes (3 and 4) use
        // the saves table, and the lessons routes (7 and 8) use the favorites table. Every other
        // route uses a table with the same name as its path.
        switch (uriMatcher.match(uri)) {
        case 2:
        {
            // Segment 0 is the table path and segment 1 is the id. The matcher's "#" wildcard
            // admits only digits there, so the text is a plain number. For courses/42 with where
            // "title=?", the clause becomes "_id=42 AND (title=?)". The parentheses keep an OR in
            // the caller's clause from escaping the id condition. whereArgs fill only the caller's
            // placeholders, because the id is written in as a literal.
            String id = uri.getPathSegments().get(1);
            count = db.delete("courses", "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 1:
            // On collection routes the caller's where goes through unchanged. A null or empty
            // where removes every row of the table.
            count = db.delete("courses", where, whereArgs);
            break;
        case 8:
        {
            String id = uri.getPathSegments().get(1);
            count = db.delete("favorites", "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 7:
            count = db.delete("favorites", where, whereArgs);
            break;
        case 4:
        {
            String id = uri.getPathSegments().get(1);
            count = db.delete("saves", "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 3:
            count = db.delete("saves", where, whereArgs);
            break;
        case 10:
        {
            String id = uri.getPathSegments().get(1);
            count = db.delete("read_documents", "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 9:
            count = db.delete("read_documents", where, whereArgs);
            break;
        case 12:
        {
            String id = uri.getPathSegments().get(1);
            count = db.delete("words", "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 11:
            count = db.delete("words", where, whereArgs);
            break;
        case 14:
        {
            String id = uri.getPathSegments().get(1);
            count = db.delete("ratings", "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 13:
            count = db.delete("ratings", where, whereArgs);
            break;
        case 16: {
            String id = uri.getPathSegments().get(1);
            count = db.delete("study_sessions", "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 15:
            count = db.delete("study_sessions", where, whereArgs);
            break;
        case 18: {
            String id = uri.getPathSegments().get(1);
            count = db.delete("reading_sessions", "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 17:
            count = db.delete("reading_sessions", where, whereArgs);
            break;
        case 20: {
            String id = uri.getPathSegments().get(1);
            count = db.delete("user_preferences", "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 19:
            count = db.delete("user_preferences", where, whereArgs);
            break;
        case 22: {
            String id = uri.getPathSegments().get(1);
            count = db.delete("weekly_reading_achievements", "_id=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 21:
            count = db.delete("weekly_reading_achievements", where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // The check runs only after the delete has been executed, because the change notification
        // needs a Context to reach the ContentResolver.
        if (getContext() == null) {
            throw new IllegalStateException("Context cannot be null");
        }
        // The notification goes to the request URI, so observers of that URI can requery.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case 3:
        case 5:
        case 6:
            // favorites_with_documents and favorites_sample report the same directory type as
            // favorites.
            return "vnd.android.cursor.dir/vnd.pridara.favorite";
        case 4:
            return "vnd.android.cursor.item/vnd.pridara.favorite";
        case 7:
            return "vnd.android.cursor.dir/vnd.pridara.lesson";
        case 8: {
            return "vnd.android.cursor.item/vnd.pridara.lesson";
        }
        case 1: {
            return "vnd.android.cursor.dir/vnd.pridara.course";
        }
        case 2: {
            return "vnd.android.cursor.item/vnd.pridara.course";
        }
        case 9:
            return "vnd.android.cursor.dir/vnd.pridara.read_document";
        case 10:
             return "vnd.android.cursor.item/vnd.pridara.read_document";
            
        case 11:
            return "vnd.android.cursor.dir/vnd.pridara.word";
        case 12:
             return "vnd.android.cursor.item/vnd.pridara.word";
        case 13:
            return "vnd.android.cursor.dir/vnd.pridara.rating";
        case 14:
             return "vnd.android.cursor.item/vnd.pridara.rating";
        case 15:
            return "vnd.android.cursor.dir/vnd.pridara.study_session";
        case 16:
            return "vnd.android.cursor.item/vnd.pridara.study_session";
        case 17:
            return "vnd.android.cursor.dir/vnd.pridara.reading_session";
        case 18:
            return "vnd.android.cursor.item/vnd.pridara.reading_session";
        case 19:
            return "vnd.android.cursor.dir/vnd.pridara.user_preference";
        case 20:
            return "vnd.android.cursor.item/vnd.pridara.user_preference";
        case 21:
            return "vnd.android.cursor.dir/vnd.pridara.weekly_reading_achievement";
        case 22:
            return "vnd.android.cursor.item/vnd.pridara.weekly_reading_achievement";
        }
        throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {

        if (getContext() == null)
            throw new IllegalStateException("Context cannot be null");
        // The resolver is fetched before any database work. A missing Context therefore fails
        // before a row is written.
        ContentResolver contentResolver = getContext().getContentResolver();

        ContentValues valuesCopy;
        // The validators and the database insert see a copy, so the caller's ContentValues object
        // is left as it was. Null values become an empty set, which the validating routes then
        // judge like any other input.
        if (values != null)
            valuesCopy = new ContentValues(values);
        else
            valuesCopy = new ContentValues();
        Uri result = null;

        // Each branch calls match again on the same URI, which always gives the same code.
        // Branches are tried in order until one applies.
        if (uriMatcher.match(uri) == 3) {
            if (!FavoritesContract.isValidFavorite(valuesCopy))
                throw new IllegalArgumentException("Illegal values");
            // The row goes into the saves table, while the returned URI is built from the
            // favorites contract's CONTENT_URI. That keeps the returned URI on the favorites
            // route, where query and delete look for it.
            long id = dbHelper.getWritableDatabase().insert("saves", null, valuesCopy);
            // SQLiteDatabase.insert returns -1 when the row cannot be written, and rowids start at
            // 1. Any value that is not positive therefore counts as failure and leads to the
            // SQLException below.
            if (id > 0L) {
                result = ContentUris.withAppendedId(FavoritesContract.Favorites.CONTENT_URI, id);
                // The notification names the new row's URI, such as the contract URI with /5
                // appended, not the collection URI that was passed in.
                contentResolver.notifyChange(result, null);
                return result;
            }
            throw new SQLException("Failed to insert row into " + uri);
        } else if (uriMatcher.match(uri) == 1) {
            if (!CourseContract.hasTitleAndIdentifier(valuesCopy))
                throw new IllegalArgumentException("Illegal values");
            long id = dbHelper.getWritableDatabase().insert("courses", null, valuesCopy);
            if (id > 0L) {
                result = ContentUris.withAppendedId(CourseContract.CourseUris.CONTENT_URI, id);
                contentResolver.notifyChange(result, null);
                return result;
            }
            throw new SQLException("Failed to insert row into " + uri);
        } else if (uriMatcher.match(uri) == 7) {
            if (!LessonContract.isValidLesson(valuesCopy))
                throw new IllegalArgumentException("Illegal values");
            // Lesson rows are stored in the favorites table, validated by LessonContract, and
            // reported under the lessons content URI.
            long id = dbHelper.getWritableDatabase().insert("favorites", null, valuesCopy);
            if (id > 0L) {
                result = ContentUris.withAppendedId(LessonContract.Lessons.CONTENT_URI, id);
                contentResolver.notifyChange(result, null);
                return result;
            }
            throw new SQLException("Failed to insert row into " + uri);
        } else if (uriMatcher.match(uri) == 9) {
            if (!ReadDocumentsContract.isValidReadDocument(valuesCopy))
                throw new IllegalArgumentException("Illegal values");
            long id = dbHelper.getWritableDatabase().insert("read_documents", null, valuesCopy);
            if (id > 0L) {
                result = ContentUris.withAppendedId(ReadDocumentsContract.ReadDocuments.CONTENT_URI, id);
                contentResolver.notifyChange(result, null);
                return result;
            }
            throw new SQLException("Failed to insert row into " + uri);
        } else if (uriMatcher.match(uri) == 11) {
            if (!CoreWord.confirmValues(valuesCopy))
                throw new IllegalArgumentException("Illegal values");
            long id = dbHelper.getWritableDatabase().insert("words", null, valuesCopy);
            if (id > 0L) {
                result = ContentUris.withAppendedId(CoreWord.WordColumns.CONTENT_URI, id);
                contentResolver.notifyChange(result, null);
                return result;
            }
            throw new SQLException("Failed to insert row into " + uri);
        } else if (uriMatcher.match(uri) == 13) {
            // Rating comes from the db package, and both its validator and its content URI are
            // used as given.
            if (!Rating.isValidRating(valuesCopy))
                throw new IllegalArgumentException("Illegal values");
            long id = dbHelper.getWritableDatabase().insert("ratings", null, valuesCopy);
            if (id > 0L) {
                result = ContentUris.withAppendedId(Rating.RatingContract.CONTENT_URI, id);
                contentResolver.notifyChange(result, null);
                return result;
            }
            throw new SQLException("Failed to insert row into " + uri);
        } else if (uriMatcher.match(uri) == 15) {
            // Unlike the routes above, study sessions, reading sessions, user preferences and
            // weekly achievements are inserted without any validation of valuesCopy.
            long id = dbHelper.getWritableDatabase().insert("study_sessions", null, valuesCopy);
            if (id > 0L) {
                result = ContentUris.withAppendedId(StudySession.UriContract.CONTENT_URI, id);
                contentResolver.notifyChange(result, null);
                return result;
            }
            throw new SQLException("Failed to insert row into " + uri);

        } else if (uriMatcher.match(uri) == 17) {

            // Works like the branches above: insert, treat a non-positive id as failure, then
            // notify on the new row's URI.
            long id = dbHelper.getWritableDatabase().insert(
                    "reading_sessions",
                    null,
                    valuesCopy);
            if (id > 0L) {
                result = ContentUris.withAppendedId(UserReadingSession.Contract.CONTENT_URI, id);
                contentResolver.notifyChange(result, null);
                return result;
            }
            throw new SQLException("Failed to insert row into " + uri);

        } else if (uriMatcher.match(uri) == 19) {

            // User preferences follow the same pattern. Nothing here stops a second row with the
            // same content unless the table's own constraints reject it.
            long id = dbHelper.getWritableDatabase().insert("user_preferences", null, valuesCopy);
            if (id > 0L) {
                result = ContentUris.withAppendedId(UserPreference.Contract.CONTENT_URI, id);
                contentResolver.notifyChange(result, null);
                return result;
            }
            throw new SQLException("Failed to insert row into " + uri);

        } else if (uriMatcher.match(uri) == 21) {
            // This is the last insertable route. After it, any other code, including 5 and 6,
            // reaches the unknown-URI exception.
            long id = dbHelper.getWritableDatabase().insert("weekly_reading_achievements",
                    null,
                    valuesCopy);
            if (id > 0L) {
                result = ContentUris.withAppendedId(WeeklyReadingAchievement.WeeklyReadingAchievementInfo.CONTENT_URI, id);
                contentResolver.notifyChange(result, null);
                return result;
            }
            throw new SQLException("Failed to insert row into " + uri);
        } else
            throw new IllegalArgumentException("Unknown URI " + uri);
    }

    @Override
    public boolean onCreate() {
        // The helper receives the provider's Context and the fixed argument 16. Returning true
        // tells the framework the provider loaded.
        dbHelper = new DuChineseDbHelper(getContext(), 16);
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // Stays null, meaning no row limit, on every route except favorites_sample.
        String limit = null;
        switch (uriMatcher.match(uri)) {
        case 2: {
            queryBuilder.setTables("courses");
            String id = uri.getPathSegments().get(1);
            // appendWhere text is ANDed with the caller's selection by the builder. For courses/3
            // with selection "is_download=1", the query filters on both conditions.
            queryBuilder.appendWhere("_id=" + id);
            break;
        }
        case 1:
            queryBuilder.setTables("courses");
            break;
        case 8: {
            queryBuilder.setTables("favorites");
            String id = uri.getPathSegments().get(1);
            queryBuilder.appendWhere("_id=" + id);
            break;
        }
        case 7:
            queryBuilder.setTables("favorites");
            break;
        case 6:
            // Saved items joined with their course or lesson rows
            queryBuilder.setTables("saves LEFT JOIN courses ON saves.type = 'course' AND saves.identifier = courses.identifier AND saves.is_download = courses.is_download LEFT JOIN favorites ON saves.type = 'lesson' AND saves.identifier = favorites.identifier AND saves.is_download = favorites.is_download AND favorites.collection_identifier IS NULL");
            // Route 6 runs the same join as route 5 but returns at most six rows. With the default
            // order, those are the six most recently favorited saves.
            limit = "6";
            break;
        case 5:
            // The LEFT JOINs keep every saves row. A save whose type is 'course' gets course
            // columns, a 'lesson' save gets matching favorites columns, and the columns of the
            // table that did not match are null. Only favorites rows with a null
            // collection_identifier can join, and is_download must match on both sides.
            queryBuilder.setTables("saves LEFT JOIN courses ON saves.type = 'course' AND saves.identifier = courses.identifier AND saves.is_download = courses.is_download LEFT JOIN favorites ON saves.type = 'lesson' AND saves.identifier = favorites.identifier AND saves.is_download = favorites.is_download AND favorites.collection_identifier IS NULL");
            break;
        case 4: {
            queryBuilder.setTables("saves");
            // Unlike the other single-row routes, this one binds the id as an argument.
            // concatenateWhere gives "(caller) AND (_id = ?)", and appendSelectionArgs adds the id
            // after the caller's arguments so the placeholders line up. For favorites/7 with
            // "type=?" and ["course"], the query gets "(type=?) AND (_id = ?)" with ["course",
            // "7"].
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getPathSegments().get(1)});
            break;
        }
        case 3:
            queryBuilder.setTables("saves");
            break;
        case 10:
            queryBuilder.setTables("read_documents");
            // This case has no braces, so id is scoped to the whole switch block from here on. The
            // unbraced cases after it must use other names such as wordId and ratingId.
            String id = uri.getPathSegments().get(1);
            queryBuilder.appendWhere("_id=" + id);
            break;
        case 9:
            queryBuilder.setTables("read_documents");
            break;
        case 12:
            queryBuilder.setTables("words");
            String wordId = uri.getPathSegments().get(1);
            queryBuilder.appendWhere("_id=" + wordId);
            break;
        case 11:
            queryBuilder.setTables("words");
            break;
        case 14:
            queryBuilder.setTables("ratings");
            String ratingId = uri.getPathSegments().get(1);
            queryBuilder.appendWhere("_id=" + ratingId);
            break;
        case 13:
            queryBuilder.setTables("ratings");
            break;
        case 16:
            queryBuilder.setTables("study_sessions");
            String studySessionId = uri.getPathSegments().get(1);
            queryBuilder.appendWhere("_id=" + studySessionId);
            break;
        case 15:
            queryBuilder.setTables("study_sessions");
            break;

        case 18:
            queryBuilder.setTables("reading_sessions");
            String sessionId = uri.getPathSegments().get(1);
            queryBuilder.appendWhere("_id=" + sessionId);
            break;
        case 17:
            queryBuilder.setTables("reading_sessions");
            break;
        case 20:
            queryBuilder.setTables("user_preferences");
            String appSettingId = uri.getPathSegments().get(1);
            queryBuilder.appendWhere("_id=" + appSettingId);
            break;
        case 19:
            queryBuilder.setTables("user_preferences");
            break;
        case 22:
            queryBuilder.setTables("weekly_reading_achievements");
            String achievementId = uri.getPathSegments().get(1);
            queryBuilder.appendWhere("_id=" + achievementId);
            break;
        case 21:
            queryBuilder.setTables("weekly_reading_achievements");
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);

        }
        String ordering = null;
        // A caller's non-empty sortOrder is used as given. Without one, the saves routes (3, 5, 6)
        // sort newest favorited first, and the column is qualified with saves. because the joined
        // routes span several tables. The words collection sorts by saved_at descending, and every
        // other route gets no ORDER BY, so SQLite picks the order.
        if (TextUtils.isEmpty(sortOrder)) {
            if (uriMatcher.match(uri) == 3 || uriMatcher.match(uri) == 5 || uriMatcher.match(uri) == 6)
                ordering = "saves.favorited_at DESC";
            else if (uriMatcher.match(uri) == 11)
                ordering = "saved_at DESC";
        } else
            ordering = sortOrder;
        // A readable database is used here, while every write path asks the helper for a writable
        // one.
        Cursor queryCursor = queryBuilder.query(dbHelper.getReadableDatabase(), projection, selection, selectionArgs, null, null, ordering, limit);
        if (getContext() == null)
            throw new IllegalStateException("Context cannot be null");
        // Registering the request URI lets notifyChange calls from the write methods tell this
        // cursor's observers to requery.
        queryCursor.setNotificationUri(getContext().getContentResolver(), uri);
        return queryCursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        switch (uriMatcher.match(uri)) {
        case 2: {
            String id = uri.getPathSegments().get(1);
            // BaseColumns._ID is the "_id" column, so the single-row clause is built the same way
            // as in delete. The id literal comes first, and the caller's where is joined in
            // parentheses.
            count = db.update("courses", values, BaseColumns._ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 1:
            count = db.update("courses", values, where, whereArgs);
            break;
        case 8: {
            String id = uri.getPathSegments().get(1);
            count = db.update("favorites", values, BaseColumns._ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 7:
            count = db.update("favorites", values, where, whereArgs);
            break;
        case 4: {
            String id = uri.getPathSegments().get(1);
            // Favorites rows live in the saves table, the same table that insert and delete use
            // for codes 3 and 4.
            count = db.update("saves", values, BaseColumns._ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }

        case 3:
            // A null where changes every row of the saves table.
            count = db.update("saves", values, where, whereArgs);
            break;
        case 10: {
            String id = uri.getPathSegments().get(1);
            count = db.update("read_documents", values, BaseColumns._ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 9:
            count = db.update("read_documents", values, where, whereArgs);
            break;
        case 12: {
            String id = uri.getPathSegments().get(1);
            count = db.update("words", values, BaseColumns._ID + "=" + id +
                (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 11:
            count = db.update("words", values, where, whereArgs);
            break;
        case 14: {
            String id = uri.getPathSegments().get(1);
            count = db.update("ratings", values, BaseColumns._ID + "=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 13:
            count = db.update("ratings", values, where, whereArgs);
            break;
        case 16: {
            String id = uri.getPathSegments().get(1);
            count = db.update("study_sessions", values, BaseColumns._ID + "=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
            break;
        }
        case 15:
            count = db.update("study_sessions", values, where, whereArgs);
            break;
        case 18: {
            String id = uri.getPathSegments().get(1);
            count = db.update("reading_sessions", values, BaseColumns._ID + "=" + id +
                    (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);

            break;
        }
        case 17:
            count = db.update("reading_sessions", values, where, whereArgs);
            break;
        case 20: {
            String id = uri.getPathSegments().get(1);
            count = db.update("user_preferences", values, BaseColumns._ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);

            break;
        }
        case 19:
            count = db.update("user_preferences", values, where, whereArgs);
            break;
        case 22: {
            String id = uri.getPathSegments().get(1);
            count = db.update("weekly_reading_achievements", values, BaseColumns._ID + "=" + id + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);

            break;
        }
        case 21:
            // This is the last writable route. Every branch sets count before the switch ends,
            // which the compiler requires before it is returned.
            count = db.update("weekly_reading_achievements", values, where, whereArgs);
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);

        }

        if (getContext() == null)
            throw new IllegalStateException("Context cannot be null");
        // As in delete, the notification names the request URI. A single-row update therefore
        // notifies that row's URI, not its collection.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
