/*
 * Maps ListDocument lesson records to and from rows of the lessons content provider. Rows are
 * keyed by identifier plus an is_download flag, so one lesson can have a downloaded row and a
 * separate non-download row. Writes either go straight through the ContentResolver (save, delete)
 * or are returned as ContentProviderOperation objects for the caller to batch. Both paths call
 * exists first to choose between update and insert. fromCursor reads rows laid out in projection()
 * order, starting at a column offset the caller gives, so the two must keep the same column order.
 */
package app.cache;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.Date;

import org.pridara.duchinese.models.LessonContract.Lessons;
import org.pridara.duchinese.models.json.ListDocument;

import app.content2.Logger;

public class FavoritesStore {

    /**
     * Always the application context, set once in the constructor and shared by every query and
     * write.
     */
    private Context context;

    private static FavoritesStore instance;
    /**
     * Computed once from projection() when the class loads; 18 with the current column list.
     */
    private static final int columnCount = projection().length;

    /**
     * Keeps the application context rather than the given one, so the long-lived singleton holds
     * no reference to a shorter-lived context.
     */
    private FavoritesStore(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Works only on the non-download row: if one exists for the identifier, only rows with
     * is_download = 0 are updated, otherwise the values are inserted. Returns true when at least
     * one row changed or the provider returned a URI for the insert.
     */
    private boolean saveDocument(ListDocument listDocument) {
        ContentValues values = toContentValues(listDocument);

        if (exists(listDocument.getIdentifier(), false)) {
            String[] selectionArgs = {listDocument.getIdentifier()};
            int rowsUpdated = context.getContentResolver()
                    .update(Lessons.CONTENT_URI, values,
                            "identifier = ? AND is_download = 0", selectionArgs);

            return rowsUpdated > 0;
        } else {
            Uri uri = context.getContentResolver().insert(Lessons.CONTENT_URI, values);
            return uri != null;
        }

    }

    /**
     * Copies every document field except is_download and collection_identifier, which
     * buildUpsertOperationWithFlags adds. Dates are stored as epoch milliseconds. A null date
     * leaves its key out, so an update keeps the column's existing value.
     */
    private ContentValues toContentValues(ListDocument listDocument) {
        ContentValues values = new ContentValues();

        values.put("identifier", listDocument.getIdentifier());
        values.put("title", listDocument.getTitle());
        values.put("large_image_url", listDocument.getLargeImageUrl());
        values.put("thumb_image_url", listDocument.getThumbImageUrl());
        values.put("level", listDocument.getLevel());
        values.put("note", listDocument.getNote());
        values.put("is_locked", listDocument.isLocked());
        values.put("synopsis", listDocument.getSynopsis());
        values.put("author", listDocument.getAuthor());
        values.put("crd_url", listDocument.getCrdUrl());
        values.put("crd_fingerprint", listDocument.getCrdFingerprint());
        values.put("audio_url", listDocument.getAudioUrl());
        values.put("audio_fingerprint", listDocument.getAudioFingerprint());
        values.put("tag_list", listDocument.getTags());
        values.put("vocabulary_url", listDocument.getVocabularyUrl());
        values.put("vocabulary_fingerprint", listDocument.getVocabularyFingerprint());

        Date publishedAt = listDocument.getPublishedAt();
        if (publishedAt != null) {
            values.put("published_at", publishedAt.getTime());
        }

        Date freeUntil = listDocument.getFreeUntil();
        if (freeUntil != null) {
            values.put("free_until_date",
                    freeUntil.getTime());
        }

        return values;
    }

    /**
     * Reads the 18 lesson columns starting at the given offset, in projection() order. For
     * example, offset 3 puts identifier at column 3, published_at at 17 and vocabulary_fingerprint
     * at 20. isFavorite is always false and the last constructor argument is always null. The
     * cursor must already be on a row.
     */
    static public ListDocument fromCursor(Cursor cursor, int collectionIndentationFactor) {
        // Fires only if projection() ever lists fewer than the 18 columns indexed below.
        if (FavoritesStore.projection().length < 18) {
            throw new AssertionError("Projection count is lower than the " +
                    "expected length (18)");
        }

        // A missing published_at is only logged as non-fatal, with the lesson identifier; the
        // document is still built with a null date.
        String publishedAt = cursor.getString(collectionIndentationFactor + 14);
        if (publishedAt == null) {
            Logger.recordNonFatal(
                    "LessonsStore", "Published at is null for lesson " +
                            cursor.getString(collectionIndentationFactor));
        }

        ListDocument.Companion companion = ListDocument.Companion;
        String identifier = cursor.getString(collectionIndentationFactor);
        String title = cursor.getString(collectionIndentationFactor + 1);
        String largeImageUrl = cursor.getString(collectionIndentationFactor + 2);
        String thumbImageUrl = cursor.getString(collectionIndentationFactor + 3);
        String level = cursor.getString(collectionIndentationFactor + 4);
        String note = cursor.getString(collectionIndentationFactor + 5);
        Boolean isFavorite = false;
        // Any nonzero stored value counts as locked.
        Boolean isLocked = cursor.getInt(collectionIndentationFactor + 6) != 0 ? true : false;
        String synopsis = cursor.getString(collectionIndentationFactor + 7);
        String author = cursor.getString(collectionIndentationFactor + 8);
        String crdUrl = cursor.getString(collectionIndentationFactor + 9);
        String crdFingerprint = cursor.getString(collectionIndentationFactor + 10);
        String vocabularyUrl = cursor.getString(collectionIndentationFactor + 16);
        String vocabularyFingerprint = cursor.getString(collectionIndentationFactor + 17);
        String audioUrl = cursor.getString(collectionIndentationFactor + 11);
        String audioFingerprint = cursor.getString(collectionIndentationFactor + 12);
        // The tag column is split on commas, so "a,b" becomes {"a","b"}; a null column gives a
        // null array, not an empty one.
        int tagListIndex = collectionIndentationFactor + 13;
        String[] tags = null;
        if (!cursor.isNull(tagListIndex)) {
            String tagsString = cursor.getString(tagListIndex);
            tags = tagsString.split(",");
        }
        // Both dates are read back as epoch milliseconds; a null column stays a null Date.
        int publishedAtIndex = collectionIndentationFactor + 14;
        Date publishedAtDate = null;

        if (!cursor.isNull(publishedAtIndex)) {
            long dateMilli = cursor.getLong(publishedAtIndex);
            publishedAtDate = new Date(dateMilli);
        }
        int freeUntilIndex = collectionIndentationFactor + 15;
        Date freeUntilDate = null;
        if (!cursor.isNull(freeUntilIndex)) {
            long dateMilli = cursor.getLong(freeUntilIndex);
            freeUntilDate = new Date(dateMilli);
        }

        return new ListDocument(identifier, title, largeImageUrl, thumbImageUrl, level, note,
                isFavorite, isLocked, synopsis, author, crdUrl, crdFingerprint,
                vocabularyUrl, vocabularyFingerprint, audioUrl, audioFingerprint,
                tags, publishedAtDate, freeUntilDate, null);
    }

    /**
     * Only the row count matters, so only _id is fetched. A null cursor from the provider is
     * treated as no matching row.
     */
    private boolean exists(String identifier, boolean download) {
        String[] projection = {"_id"};
        String[] selectionArgs = {identifier, download ? "1" : "0"};
        Cursor favoritesCursor = context.getContentResolver()
                .query(Lessons.CONTENT_URI, projection,
                        "identifier = ? AND is_download = ?", selectionArgs, null);

        if (favoritesCursor != null) {
            boolean isFavorite = favoritesCursor.getCount() > 0;
            favoritesCursor.close();
            return isFavorite;
        } else {
            return false;
        }
    }

    /**
     * A null identifier fails. A row that is already absent counts as success without a delete
     * call. Otherwise the result is true when the provider removed at least one row.
     */
    private boolean deleteDocument(String identifier, boolean download) {
        if (identifier == null) {
            return false;
        }

        if (!exists(identifier, download)) {
            return true;
        }

        String[] selectionArgs = {identifier, download ? "1" : "0"};
        int rowsDeleted = context.getContentResolver()
                .delete(Lessons.CONTENT_URI,
                        "identifier = ? AND is_download = ?", selectionArgs);

        return rowsDeleted > 0;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; the context from the
     * first call is kept and later context arguments are ignored.
     */
    static synchronized FavoritesStore getInstance(Context context) {
        if (instance == null) {
            instance = new FavoritesStore(context);
        }
        return instance;
    }

    /**
     * Column order is the contract for the fixed offsets in fromCursor: tag_list at 13,
     * published_at at 14, free_until_date at 15, and the vocabulary columns last at 16 and 17.
     * Names carry the favorites. table prefix. A new array is built on each call.
     */
    static String[] projection() {
        return new String[]{
                "favorites.identifier",
                "favorites.title",
                "favorites.large_image_url",
                "favorites.thumb_image_url",
                "favorites.level",
                "favorites.note",
                "favorites.is_locked",
                "favorites.synopsis",
                "favorites.author",
                "favorites.crd_url",
                "favorites.crd_fingerprint",
                "favorites.audio_url",
                "favorites.audio_fingerprint",
                "favorites.tag_list",
                "favorites.published_at",
                "favorites.free_until_date",
                "favorites.vocabulary_url",
                "favorites.vocabulary_fingerprint"
        };
    }

    static int getColumnCount() {
        return columnCount;
    }

    boolean save(ListDocument listDocument) {
        return saveDocument(listDocument);
    }

    /**
     * Matches every download row whatever its identifier; the selection has no placeholders, hence
     * the empty argument array.
     */
    ContentProviderOperation buildDeleteDownloadsOperation() {
        return ContentProviderOperation.newDelete(Lessons.CONTENT_URI)
                .withSelection("is_download = 1",
                        new String[0])
                .build();
    }

    /**
     * Targets only the non-download row for the identifier.
     */
    ContentProviderOperation buildDeleteOperation(String identifier) {
        return buildDeleteOperationForDownload(identifier, false);
    }

    ContentProviderOperation buildDeleteOperationForDownload(String identifier, boolean download) {
        String[] selectionArgs = {identifier, download ? "1" : "0"};
        return ContentProviderOperation.newDelete(Lessons.CONTENT_URI)
                .withSelection(
                        "identifier = ? AND is_download = ?",
                        selectionArgs)
                .build();
    }

    ContentProviderOperation buildUpsertOperation(ListDocument listDocument) {
        return buildUpsertOperationWithFlags(listDocument, false, null);
    }

    /**
     * Adds the is_download flag and, when given, collection_identifier to the document values.
     * Whether to update or insert is decided when the operation is built, from the rows present at
     * that moment, not when the batch is applied. An update selects by both identifier and flag,
     * so a download row and a non-download row never overwrite each other.
     */
    ContentProviderOperation buildUpsertOperationWithFlags(ListDocument listDocument, boolean download, String collectionIdentifier) {
        ContentValues values = toContentValues(listDocument);
        values.put("is_download", download);
        if (collectionIdentifier != null) {
            values.put("collection_identifier", collectionIdentifier);
        }

        if (exists(listDocument.getIdentifier(), download)) {
            String downloadFlag = download ? "1" : "0";
            String[] selectionArgs = {listDocument.getIdentifier(), downloadFlag};
            return ContentProviderOperation
                    .newUpdate(Lessons.CONTENT_URI)
                    .withValues(values)
                    .withSelection(
                            "identifier = ? AND is_download = ?",
                            selectionArgs)
                    .build();
        }

        return ContentProviderOperation.newInsert(Lessons.CONTENT_URI)
                .withValues(values).build();
    }

    /**
     * Returns both download and non-download rows for the identifier, with all projection()
     * columns, so fromCursor reads it with offset 0. The caller must close the cursor; it may be
     * null if the provider query fails.
     */
    public Cursor queryByIdentifier(String identifier) {
        String[] projection = FavoritesStore.projection();
        String[] selectionArgs = {identifier};
        return context.getContentResolver().query(Lessons.CONTENT_URI,
                projection, "identifier = ?", selectionArgs, null);
    }

    /**
     * Removes only the non-download row for the document.
     */
    boolean delete(ListDocument listDocument) {
        return deleteDocument(listDocument.getIdentifier(), false);
    }
}
