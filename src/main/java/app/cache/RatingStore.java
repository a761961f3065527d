/*
 * Stores the user's ratings of lessons and courses in the ratings content provider, one row per
 * type and identifier pair, and tracks which rows still need uploading. Local ratings are written
 * at once with needs_sync set and fresh timestamps, then a need-sync notice is posted. Sync runs
 * in this order: queryUnsynced supplies the pending rows. collectSyncedOperations clears
 * needs_sync on rows not changed since the sync date. applyRemoteRatings turns server JSON into
 * delete or upsert operations. The caller applies the returned operations as a batch. Remote
 * writes store needs_sync as false, so they are not sent back.
 */
package app.cache;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;

import java.util.Date;
import java.util.List;

import db.Rating;
import org.pridara.duchinese.models.json.CRCollection;
import org.pridara.duchinese.models.json.JsonFavorite;
import org.pridara.duchinese.models.json.JsonRating;
import org.pridara.duchinese.models.json.ListDocument;

import app.content2.JsonMapper;

public class RatingStore {

    /**
     * Application context only, used for every ContentResolver call.
     */
    private final Context context;

    private static RatingStore instance;

    private RatingStore(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized RatingStore getInstance(Context context) {
        if (instance == null) {
            instance = new RatingStore(context);
        }
        return instance;
    }

    /**
     * Order matches the fixed indexes 0 to 5 read by fromCursor.
     */
    private String[] projection() {
        return new String[] {
                "identifier",
                "type",
                "rated_at",
                "rating",
                "is_deleted",
                "changed_at"
        };
    }

    /**
     * Ignores is_deleted, so a soft-deleted rating still counts as existing and is later updated
     * in place rather than duplicated.
     */
    private boolean exists(JsonFavorite.DocumentType documentType, String identifier) {
        String[] projection = {"_id"};
        String[] selectionArgs = {documentType.getString(), identifier};
        Cursor cursor = context.getContentResolver().query(Rating.RatingContract.CONTENT_URI,
                projection,
                "type = ? AND identifier = ?",
                selectionArgs, null);

        if (cursor != null) {
            boolean exists = cursor.getCount() > 0;
            cursor.close();
            return exists;
        } else {
            return false;
        }
    }

    /**
     * Timestamps are epoch milliseconds; the boolean flags go in as ContentValues booleans.
     */
    private ContentValues buildValues(JsonFavorite.DocumentType documentType,
                                      String identifier,
                                      long ratedAtMilli, int rating,
                                      boolean needsSync,
                                      long changedAtMilli, boolean isDeleted) {
        ContentValues values = new ContentValues();
        values.put("type", documentType.getString());
        values.put("identifier", identifier);
        values.put("rated_at", ratedAtMilli);
        values.put("rating", rating);
        values.put("changed_at", changedAtMilli);
        values.put("is_deleted", isDeleted);
        values.put("needs_sync", needsSync);
        return values;
    }

    /**
     * Values for a rating received from the server: needs_sync is false so it is not uploaded
     * again. Both getRatedAt and getChangedAt must be non-null here, since getTime is called on
     * them.
     */
    private ContentValues toContentValues(JsonRating jsonRating) {
        return buildValues(jsonRating.getDocumentType(),
                jsonRating.getDocumentId(),
                jsonRating.getRatedAt().getTime(),
                jsonRating.getRating(),
                false,
                jsonRating.getChangedAt().getTime(),
                jsonRating.isDeleted());
    }

    /**
     * A remote deletion removes the row outright instead of setting is_deleted.
     */
    private ContentProviderOperation buildDeleteOperation(JsonFavorite.DocumentType documentType, String documentId) {
        String[] selectionArgs = {documentType.getString(), documentId};
        return ContentProviderOperation.newDelete(Rating.RatingContract.CONTENT_URI)
                .withSelection("type = ? AND identifier = ?", selectionArgs)
                .build();
    }

    /**
     * The update-or-insert choice is made from the rows present when the operation is built.
     */
    private ContentProviderOperation buildUpsertOperation(JsonRating rating) {
        JsonFavorite.DocumentType documentType = rating.getDocumentType();
        String identifier = rating.getDocumentId();
        if (exists(documentType, identifier)) {
            String[] selectionArgs = {documentType.getString(), identifier};
            return ContentProviderOperation
                    .newUpdate(Rating.RatingContract.CONTENT_URI)
                    .withValues(toContentValues(rating))
                    .withSelection("type = ? AND identifier = ?", selectionArgs)
                    .build();
        } else {
            return ContentProviderOperation
                    .newInsert(Rating.RatingContract.CONTENT_URI)
                    .withValues(toContentValues(rating))
                    .build();
        }
    }

    /**
     * Expects the column order of projection(). Null rated_at or changed_at columns become null
     * dates, and any nonzero is_deleted reads as true.
     */
    public static JsonRating fromCursor(Cursor cursor) {
        JsonRating jsonRating = new JsonRating(
                cursor.getString(0),
                cursor.getString(1),
                cursor.isNull(2) ? null : new Date(cursor.getLong(2)),
                cursor.getInt(3),
                cursor.getInt(4) != 0,
                cursor.isNull(5) ? null : new Date(cursor.getLong(5)));
        return jsonRating;
    }


    /**
     * Returns the rating from the first non-deleted matching row, or -1 when there is no such row
     * or the query returns null. A soft-deleted rating therefore reads as -1. The type string is
     * matched against the type column exactly as given.
     */
    private int getRating(String contentType, String identifier) {
        String[] projection = {"rating"};
        String[] selectionArgs = {contentType, identifier};
        Cursor cursor = context.getContentResolver()
                .query(Rating.RatingContract.CONTENT_URI, projection,
                        "type = ? AND identifier = ? AND is_deleted = 0",
                        selectionArgs, null);

        if (cursor != null) {
            int rating = -1;
            if (cursor.moveToFirst()) {
                rating = cursor.getInt(0);
            }
            cursor.close();
            return rating;
        }

        return -1;
    }

    public int getCourseRating(CRCollection crCollection) {
        return getRating("course", crCollection.getIdentifier());
    }

    public int getLessonRating(ListDocument listDocument) {
        return getRating("lesson", listDocument.getIdentifier());
    }

    /**
     * Includes soft-deleted rows so that removals are uploaded too. The caller owns and closes the
     * cursor.
     */
    public Cursor queryUnsynced() {
        String[] projection = projection();
        return context.getContentResolver().query(Rating.RatingContract.CONTENT_URI, projection,
                "needs_sync = 1", null, null);
    }

    /**
     * Rewinds to before the first row so that a cursor already read elsewhere is still fully
     * scanned. Rows changed after the sync date are skipped and keep needs_sync = 1. For example,
     * with a sync at 10:00, a row changed at 10:05 stays pending. A row changed exactly at the
     * sync date is cleared, because after is strict. changed_at must not be null.
     */
    public void collectSyncedOperations(
            Cursor cursor,
            List<ContentProviderOperation> operations,
            Date lastSuccessfulSyncDate) {
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            JsonRating rating = fromCursor(cursor);
            if (rating.getChangedAt().after(lastSuccessfulSyncDate)) {
                continue;
            }
            ContentValues updateValues = new ContentValues();
            updateValues.put("needs_sync", false);
            String[] selectionArgs = {rating.getDocumentType().getString(), rating.getDocumentId()};
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(
                    Rating.RatingContract.CONTENT_URI)
                    .withValues(updateValues)
                    .withSelection("type = ? AND identifier = ?", selectionArgs)
                    .build();
            operations.add(operation);
        }
    }

    /**
     * Maps each array element to a JsonRating and adds a delete or upsert operation for it. At the
     * first element that fails to map it returns false; operations already added for earlier
     * elements stay in the list.
     */
    public boolean applyRemoteRatings(JsonNode nodeArray,
                                      List<ContentProviderOperation> operations) {
        for (JsonNode node : nodeArray) {
            JsonRating rating;
            ObjectReader reader = JsonMapper.getReader();
            try {
                rating = reader.treeToValue(node, JsonRating.class);
            } catch (JsonProcessingException e) {
                return false;
            }

            if (rating.isDeleted()) {
                operations.add(buildDeleteOperation(rating.getDocumentType(), rating.getDocumentId()));
            } else {
                operations.add(buildUpsertOperation(rating));
            }
        }
        return true;
    }

    /**
     * Posts the need-sync notice through StorageNotificationHelper.
     */
    private void notifyChanged() {
        StorageNotificationHelper.postNeedSync();
    }

    /**
     * The notice is posted only when the provider write succeeded.
     */
    private boolean setRating(JsonFavorite.DocumentType type, String identifier, int rating) {
        boolean success = saveRating(type, identifier, rating);
        if (success) {
            notifyChanged();
        }
        return success;
    }

    /**
     * Uses one timestamp for both rated_at and changed_at and always sets is_deleted to false, so
     * re-rating a removed rating revives the same row. needs_sync is true, so queryUnsynced will
     * return the row until a later sync clears it.
     */
    private boolean saveRating(JsonFavorite.DocumentType documentType,
                               String identifier, int rating) {
        long date = System.currentTimeMillis();
        ContentValues values = buildValues(documentType, identifier, date, rating,
                true, date, false);
        if (exists(documentType, identifier)) {
            String[] selectionArgs = {documentType.getString(), identifier};
            int rowsUpdated = context.getContentResolver()
                    .update(Rating.RatingContract.CONTENT_URI, values,
                            "type = ? AND identifier = ?", selectionArgs);

            return rowsUpdated > 0;
        } else {
            Uri uri = context.getContentResolver().insert(Rating.RatingContract.CONTENT_URI,
                    values);
            return uri != null;
        }
    }

    /**
     * The rating value is passed through unchanged, with no range check here.
     */
    public boolean setCourseRating(CRCollection crCollection, int rating) {
        return setRating(JsonFavorite.DocumentType.COURSE, crCollection.getIdentifier(), rating);
    }

    public boolean setLessonRating(ListDocument listDocument, int rating) {
        return setRating(JsonFavorite.DocumentType.LESSON, listDocument.getIdentifier(), rating);
    }
}
