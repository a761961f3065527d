/*
 * Exposes the app's SQLite tables (courses, saves, favorites, read_documents and words) through
 * content URIs under one authority, turning each URI into a table and, for numbered URIs, an _id
 * filter. A static UriMatcher maps the URI path to a match code, and query, insert, update, delete
 * and getType each switch on that code, rejecting unknown codes with IllegalArgumentException.
 * Path names and table names do not always agree: favorites URIs address the saves table and
 * lessons URIs address the favorites table. Writes send change notifications on a URI, and query
 * registers its cursor on the requested URI, so observers can reload. onCreate must run before any
 * other method, since they all read dbHelper.
 */
package org.pridara.duchinese.storage;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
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
import android.text.TextUtils;

import java.util.ArrayList;

import org.pridara.duchinese.model.Course;
import org.pridara.duchinese.model.Favorite;
import org.pridara.duchinese.model.ReadDocument;
import org.pridara.duchinese.model.Save;
import org.pridara.duchinese.model.Word;

/**
 * Content Provider for Du Chinese.
 */
public class DuProvider extends ContentProvider {
    
    /**
     * Runs all operations in one database transaction, so either every operation's changes are
     * kept or, if any throws, none are. Each operation calls back into this provider's insert,
     * update or delete, which fetch their database from the same dbHelper.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            final int numOperations = operations.size();
            final ContentProviderResult[] results = new ContentProviderResult[numOperations];
            for (int i = 0; i < numOperations; i++) {
                // Passing the partly filled results array lets a later operation use an earlier
                // result by index, such as a new row id from an insert, through a back-reference.
                results[i] = operations.get(i).apply(this, results, i);
            }
            // Marked successful only after the loop ends without an exception. If any operation
            // throws, this line is skipped and endTransaction rolls back every change.
            db.setTransactionSuccessful();
            return results;
        } finally {
            // Runs on success and on failure, so the transaction is always closed and the
            // exception, if any, still reaches the caller.
            db.endTransaction();
        }
    }

    /**
     * Returns the number of rows removed. Collection URIs pass the caller's where clause straight
     * to SQLite. Numbered URIs restrict it to the row whose _id is the last path segment.
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String addendum, id;
        
        switch (uriMatcher.match(uri)) {
        case COURSES:
            count = db.delete("courses", where, whereArgs);
            break;
            
        case COURSES_ID:
            id = uri.getPathSegments().get(1);
            // The caller's clause is wrapped in parentheses so its own ORs cannot escape the id
            // filter. For courses/5 with where "name=?", the clause becomes "_id=5 AND (name=?)".
            // With no where, it is just "_id=5".
            addendum = (!TextUtils.isEmpty(where)) ? (" AND (" + where + ')') : "";
            count = db.delete("courses", "_id=" + id + addendum, whereArgs);
            break;
            
        case FAVORITES:
            // The favorites URI is backed by the saves table.
            count = db.delete("saves", where, whereArgs);
            break;
            
        case FAVORITES_ID:
            id = uri.getPathSegments().get(1);
            addendum = (!TextUtils.isEmpty(where)) ? (" AND (" + where + ')') : "";
            count = db.delete("saves", "_id=" + id + addendum, whereArgs);
            break;
            
        case LESSONS:
            // The lessons URI is backed by the favorites table.
            count = db.delete("favorites", where, whereArgs);
            break;
            
        case LESSONS_ID:
            id = uri.getPathSegments().get(1);
            addendum = (!TextUtils.isEmpty(where)) ? (" AND (" + where + ')') : "";
            count = db.delete("favorites", "_id=" + id + addendum, whereArgs);
            break;
            
        case READ_DOCUMENTS:
            count = db.delete("read_documents", where, whereArgs);
            break;
        
        case READ_DOCUMENTS_ID:
            id = uri.getPathSegments().get(1);
            addendum = (!TextUtils.isEmpty(where)) ? (" AND (" + where + ')') : "";
            count = db.delete("read_documents", "_id=" + id + addendum, whereArgs);
            break;
            
        case WORDS:
            count = db.delete("words", where, whereArgs);
            break;
            
        case WORDS_ID:
            id = uri.getPathSegments().get(1);
            addendum = (!TextUtils.isEmpty(where)) ? (" AND (" + where + ')') : "";
            count = db.delete("words", "_id=" + id + addendum, whereArgs);
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the URI that was passed in, even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Gives dir types for collection URIs and item types for numbered URIs. Unknown URIs throw
     * instead of returning null.
     */
    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
        case COURSES:
            return "vnd.android.cursor.dir/vnd.pridara.course";
        
        case COURSES_ID:
            return "vnd.android.cursor.item/vnd.pridara.course";
            
        case FAVORITES:
            return "vnd.android.cursor.dir/vnd.pridara.favorite";
            
        // The two joined views of saves report the same collection type as the plain favorites
        // URI.
        case FAVORITES_WITH_DOCUMENTS:
        case FAVORITES_SAMPLE:
            return "vnd.android.cursor.dir/vnd.pridara.favorite";
        
        case FAVORITES_ID:
            return "vnd.android.cursor.item/vnd.pridara.favorite";
            
        case LESSONS:
            return "vnd.android.cursor.dir/vnd.pridara.lesson";
        
        case LESSONS_ID:
            return "vnd.android.cursor.item/vnd.pridara.lesson";
            
        case READ_DOCUMENTS:
            return "vnd.android.cursor.dir/vnd.pridara.read_document";
            
        case READ_DOCUMENTS_ID:
            return "vnd.android.cursor.item/vnd.pridara.read_document";
        
        case WORDS:
            return "vnd.android.cursor.dir/vnd.pridara.word";
        
        case WORDS_ID:
            return "vnd.android.cursor.item/vnd.pridara.word";
        
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Accepts only collection URIs. A numbered URI such as words/3 matches none of these branches
     * and is rejected as unknown. Each branch checks the values with its model class, inserts into
     * that branch's table, and returns the new row's URI.
     */
    @Override
    public Uri insert(final Uri uri, ContentValues initialValues) {
        // Copies the caller's values so that validation and insert work on a separate object. A
        // null argument becomes an empty set, which the isValid checks then judge.
        ContentValues values = (initialValues != null) ? (new ContentValues(initialValues)) : 
            new ContentValues();
        
        // Values posted to the favorites URI are stored in the saves table and checked by Save.
        if (uriMatcher.match(uri) == FAVORITES) {
            if (!Save.isValid(values)) {
                throw new IllegalArgumentException("Illegal values");
            } else {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                long rowId = db.insert("saves", null, values);
                // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
                // success. Otherwise the code throws SQLException.
                if (rowId > 0) {
                    // The returned URI is built from the model's own CONTENT.uri and the new id,
                    // not from the request URI. Notification goes to that row URI.
                    Uri saveUri = ContentUris.withAppendedId(Save.CONTENT.uri, rowId);
                    getContext().getContentResolver().notifyChange(saveUri, null);
                    return saveUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            }
        } else if (uriMatcher.match(uri) == COURSES) {
            if (!Course.isValid(values)) {
                throw new IllegalArgumentException("Illegal values");
            } else {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                long rowId = db.insert("courses", null, values);
                if (rowId > 0) {
                    Uri courseUri = ContentUris.withAppendedId(Course.CONTENT.uri, rowId);
                    getContext().getContentResolver().notifyChange(courseUri, null);
                    return courseUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            }
        } else if (uriMatcher.match(uri) == LESSONS) {
            // Lesson values are checked by Favorite and stored in the favorites table.
            if (!Favorite.isValid(values)) {
                throw new IllegalArgumentException("Illegal values");
            } else {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                long rowId = db.insert("favorites", null, values);
                if (rowId > 0) {
                    Uri lessonUri = ContentUris.withAppendedId(Favorite.CONTENT.uri, rowId);
                    getContext().getContentResolver().notifyChange(lessonUri, null);
                    return lessonUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            }
        } else if (uriMatcher.match(uri) == READ_DOCUMENTS) {
            if (!ReadDocument.isValid(values)) {
                throw new IllegalArgumentException("Illegal values");
            } else {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                long rowId = db.insert("read_documents", null, values);
                if (rowId > 0) {
                    Uri readUri = ContentUris.withAppendedId(ReadDocument.CONTENT.uri, rowId);
                    getContext().getContentResolver().notifyChange(readUri, null);
                    return readUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            }
        } else if (uriMatcher.match(uri) == WORDS){
            if (!Word.isValid(values)) {
                throw new IllegalArgumentException("Illegal values");
            } else {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                long rowId = db.insert("words", null, values);
                if (rowId > 0) {
                    Uri wordUri = ContentUris.withAppendedId(Word.CONTENT.uri, rowId);
                    getContext().getContentResolver().notifyChange(wordUri, null);
                    return wordUri;
                }
                throw new SQLException("Failed to insert row into " + uri);
            }
        } else {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Only creates the helper and reports success. Every other method reads dbHelper, so they
     * depend on this having run.
     */
    @Override
    public boolean onCreate() {
        dbHelper = new DatabaseHelper(getContext());
        return true;
    }

    /**
     * Sets the tables, order and row limit on a SQLiteQueryBuilder for each match code, then runs
     * one query. Where a case has a default order, it applies only when the caller gives no
     * sortOrder.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        String orderBy, limit;
        switch (uriMatcher.match(uri)) {
        case COURSES:
            qb.setTables("courses");
            orderBy = sortOrder;
            limit = null;
            break;
            
        case COURSES_ID:
            qb.setTables("courses");
            // The id is concatenated into the WHERE clause. The "#" pattern in the matcher admits
            // only numeric segments, so for courses/7 the clause is "_id=7", ANDed with any caller
            // selection.
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            orderBy = sortOrder;
            limit = null;
            break;
            
        case FAVORITES:
            qb.setTables("saves");
            // With no caller order, favorites come back newest favorited_at first.
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "saves.favorited_at DESC";
            } else {
                orderBy = sortOrder;
            }
            limit = null;
            break;
            
        case FAVORITES_WITH_DOCUMENTS:
            // LEFT JOINs keep every save row. A save of type "course" picks up the courses row
            // with the same identifier, and a save of type "lesson" picks up the favorites row.
            // The columns of the table that does not match stay null.
            qb.setTables("saves LEFT JOIN courses ON saves.type = \"course\" AND saves.identifier = courses.identifier LEFT JOIN favorites ON saves.type = \"lesson\" AND saves.identifier = favorites.identifier");
            if (TextUtils.isEmpty(sortOrder)) {
                orderBy = "saves.favorited_at DESC";
            } else {
                orderBy = sortOrder;
            }
            limit = null;
            break;
            
        case FAVORITES_SAMPLE:
            qb.setTables("saves LEFT JOIN courses ON saves.type = \"course\" AND saves.identifier = courses.identifier LEFT JOIN favorites ON saves.type = \"lesson\" AND saves.identifier = favorites.identifier");
            // Same join and default order as the full list, but capped at 6 rows through the LIMIT
            // argument.
            orderBy = !TextUtils.isEmpty(sortOrder) ? sortOrder : "saves.favorited_at DESC";
            limit = "6";
            break;
            
        case FAVORITES_ID:
            qb.setTables("saves");
            // Unlike the other numbered cases, the id is bound as a selection argument.
            // concatenateWhere ANDs "_id = ?" onto any caller selection, and appendSelectionArgs
            // adds the id after the caller's args so the placeholders line up.
            selection = DatabaseUtils.concatenateWhere(selection, "_id = ?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getPathSegments().get(1)});
            orderBy = sortOrder;
            limit = null;
            break;
            
        case LESSONS:
            qb.setTables("favorites");
            orderBy = sortOrder;
            limit = null;
            break;
            
        case LESSONS_ID:
            qb.setTables("favorites");
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            orderBy = sortOrder;
            limit = null;
            break;
            
        case READ_DOCUMENTS:
            qb.setTables("read_documents");
            orderBy = sortOrder;
            limit = null;
            break;
            
        case READ_DOCUMENTS_ID:
            qb.setTables("read_documents");
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            orderBy = sortOrder;
            limit = null;
            break;
            
        case WORDS:
            qb.setTables("words");
            if (TextUtils.isEmpty(sortOrder)) {
                // With no caller order, words come back most recently saved first.
                orderBy = "saved_at DESC";
            } else {
                orderBy = sortOrder;
            }
            limit = null;
            break;
            
        case WORDS_ID:
            qb.setTables("words");
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            orderBy = sortOrder;
            limit = null;
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // Neither GROUP BY nor HAVING is used. limit is null for every case except the sample,
        // which means no row cap.
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, 
                orderBy, limit);
        // Ties the cursor to the requested URI so that a notifyChange on that URI tells the
        // cursor's observers to reload.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    /**
     * Returns the number of rows changed, with the same URI-to-table mapping and the same id
     * handling as delete. For words/9 with selection "saved_at<?", the clause becomes "_id=9 AND
     * (saved_at<?)".
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count;
        String addendum, id;
        
        switch (uriMatcher.match(uri)) {
        case COURSES:
            count = db.update("courses", values, selection, selectionArgs);
            break;
            
        case COURSES_ID:
            id = uri.getPathSegments().get(1);
            addendum = (!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ')') : "";
            count = db.update("courses", values, "_id=" + id + addendum, selectionArgs);
            break;
            
        case FAVORITES:
            count = db.update("saves", values, selection, selectionArgs);
            break;
            
        case FAVORITES_ID:
            id = uri.getPathSegments().get(1);
            addendum = (!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ')') : "";
            count = db.update("saves", values, "_id=" + id + addendum, selectionArgs);
            break;
            
        case LESSONS:
            count = db.update("favorites", values, selection, selectionArgs);
            break;
            
        case LESSONS_ID:
            id = uri.getPathSegments().get(1);
            addendum = (!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ')') : "";
            count = db.update("favorites", values, "_id=" + id + addendum, selectionArgs);
            break;
            
        case READ_DOCUMENTS:
            count = db.update("read_documents", values, selection, selectionArgs);
            break;
            
        case READ_DOCUMENTS_ID:
            id = uri.getPathSegments().get(1);
            addendum = (!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ')') : "";
            count = db.update("read_documents", values, "_id=" + id + addendum, selectionArgs);
            break;
            
        case WORDS:
            count = db.update("words", values, selection, selectionArgs);
            break;
            
        case WORDS_ID:
            id = uri.getPathSegments().get(1);
            addendum = (!TextUtils.isEmpty(selection)) ? (" AND (" + selection + ')') : "";
            count = db.update("words", values, "_id=" + id + addendum, selectionArgs);
            break;
            
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Notifies on the request URI whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
    
    /**
     * Match codes that uriMatcher returns and that every switch compares against. An unmatched URI
     * yields UriMatcher.NO_MATCH and falls to the default branch.
     */
    private static final int COURSES = 1;
    private static final int COURSES_ID = 2;
    private static final int FAVORITES = 3;
    private static final int FAVORITES_ID = 4;
    private static final int FAVORITES_WITH_DOCUMENTS = 5;
    private static final int FAVORITES_SAMPLE = 6;
    private static final int LESSONS = 7;
    private static final int LESSONS_ID = 8;
    private static final int READ_DOCUMENTS = 9;
    private static final int READ_DOCUMENTS_ID = 10;
    private static final int WORDS = 11;
    private static final int WORDS_ID = 12;
    
    /**
     * Shared by all instances and filled once in the static block before any provider method can
     * run.
     */
    private static final UriMatcher uriMatcher;
    static {
        // NO_MATCH is the code for the root, so a bare authority URI with no path is unknown.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("org.pridara.duchinese.provider", "courses", COURSES);
        // "#" matches one numeric segment, so courses/12 gives COURSES_ID, while courses/abc and
        // courses/1/2 match nothing.
        uriMatcher.addURI("org.pridara.duchinese.provider", "courses/#", COURSES_ID);
        uriMatcher.addURI("org.pridara.duchinese.provider", "favorites", FAVORITES);
        uriMatcher.addURI("org.pridara.duchinese.provider", "favorites/#", FAVORITES_ID);
        uriMatcher.addURI("org.pridara.duchinese.provider", "favorites_with_documents", FAVORITES_WITH_DOCUMENTS);
        uriMatcher.addURI("org.pridara.duchinese.provider", "favorites_sample", FAVORITES_SAMPLE);
        uriMatcher.addURI("org.pridara.duchinese.provider", "lessons", LESSONS);
        uriMatcher.addURI("org.pridara.duchinese.provider", "lessons/#", LESSONS_ID);
        uriMatcher.addURI("org.pridara.duchinese.provider", "read_documents", READ_DOCUMENTS);
        uriMatcher.addURI("org.pridara.duchinese.provider", "read_documents/#", READ_DOCUMENTS_ID);
        uriMatcher.addURI("org.pridara.duchinese.provider", "words", WORDS);
        uriMatcher.addURI("org.pridara.duchinese.provider", "words/#", WORDS_ID);
    }

    /**
     * Created in onCreate and used by every query and write to open the database.
     */
    private DatabaseHelper dbHelper;
}
