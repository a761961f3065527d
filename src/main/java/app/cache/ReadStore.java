/*
 * Records which documents the user has read in the read-documents content provider, and mirrors
 * the non-deleted identifiers in an in-memory set for isRead. Construction calls reload, which
 * first moves read identifiers still held in default shared preferences into the provider, then
 * loads the set. markRead and markUnread write rows with needs_sync set and change the set only
 * after a successful write; unread is a soft delete via is_deleted. Sync uses queryUnsynced,
 * collectSyncedOperations and applyRemoteReads. The operations built for remote reads do not touch
 * the set, so it reflects them only after reload.
 */
package app.cache;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectReader;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.ReadDocumentsContract;
import org.pridara.duchinese.models.json.JsonReadDocument;

import app.content2.JsonMapper;

public class ReadStore {

    private Context context;

    private static ReadStore instance;

    /**
     * Cache of identifiers whose rows are not deleted; reload replaces it wholesale with a new
     * HashSet.
     */
    private Set<String> identifiers;

    /**
     * Runs reload at once, so the legacy migration and the provider query both happen on the
     * thread that first calls getInstance.
     */
    private ReadStore(Context context) {
        this.context = context.getApplicationContext();
        reload();
    }

    /**
     * Synchronized so only one instance is created; later context arguments are ignored.
     */
    public static synchronized ReadStore getInstance(Context context) {
        if (instance == null) {
            instance = new ReadStore(context);
        }
        return instance;
    }

    private ContentValues buildValues(String identifier,
                                      boolean needsSync,
                                      boolean isDeleted,
                                      long readAtMilli,
                                      long changedAtMilli) {
        ContentValues values = new ContentValues();
        values.put("identifier", identifier);
        values.put("read_at", readAtMilli);
        values.put("is_deleted", isDeleted);
        values.put("needs_sync", needsSync);
        values.put("changed_at", changedAtMilli);
        return values;
    }

    /**
     * Values from the server are stored with needs_sync and is_deleted both false. An existing
     * row, even a soft-deleted one, is updated by identifier alone.
     */
    private ContentProviderOperation buildUpsertOperation(JsonReadDocument readDocument) {
        ContentValues values = buildValues(readDocument.getDocumentId(),
                false, false,
                readDocument.getReadAt().getTime(),
                readDocument.getChangedAt().getTime());

        if (exists(readDocument.getDocumentId())) {
            return ContentProviderOperation
                    .newUpdate(ReadDocumentsContract.ReadDocuments.CONTENT_URI)
                    .withValues(values)
                    .withSelection("identifier = ?",
                            new String[]{readDocument.getDocumentId()})
                    .build();
        } else {
            return ContentProviderOperation
                    .newInsert(ReadDocumentsContract.ReadDocuments.CONTENT_URI)
                    .withValues(values)
                    .build();
        }
    }

    /**
     * A remote deletion removes the row outright rather than setting is_deleted.
     */
    private ContentProviderOperation buildDeleteOperation(String identifier) {
        return ContentProviderOperation
                .newDelete(ReadDocumentsContract.ReadDocuments.CONTENT_URI)
                .withSelection("identifier = ?",
                        new String[]{identifier})
                .build();
    }

    /**
     * Expects the column order of queryUnsynced: identifier, is_deleted, read_at, changed_at.
     */
    public static JsonReadDocument fromCursor(Cursor cursor) {
        return new JsonReadDocument(
                cursor.getString(0),
                cursor.getInt(1) != 0,
                new Date(cursor.getLong(2)),
                new Date(cursor.getLong(3)));
    }

    /**
     * Counts soft-deleted rows too, which lets markRead revive and markUnread update them.
     */
    private boolean exists(String identifier) {
        String[] projection = {"_id"};
        String[] selectionArgs = {identifier};
        Cursor cursor = context.getContentResolver()
                .query(ReadDocumentsContract.ReadDocuments.CONTENT_URI,
                        projection,
                        "identifier = ?",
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
     * Each legacy identifier is written as read now, with needs_sync set, then the preference key
     * is removed. A null set means there is nothing to migrate. Because the key is removed after
     * migration, later reloads find nothing here.
     */
    private void migrateLegacyPreferences() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String preferenceKey = context.getString(R.string.prefs_read_lessons);
        Set<String> legacyIdentifiers = preferences.getStringSet(preferenceKey, null);
        if (legacyIdentifiers != null) {
            for (String identifier : legacyIdentifiers) {
                upsertRead(identifier);
            }

            preferences.edit().remove(preferenceKey).apply();
        }
    }

    /**
     * Migration runs before the query, so migrated identifiers are part of the returned set.
     */
    private Set<String> queryIdentifiers() {
        Set<String> localIdentifiers = new HashSet<>();

        // Migrate to provider
        migrateLegacyPreferences();

        // Get from the content provider
        String[] projection = {"identifier"};
        Cursor cursor = context.getContentResolver()
                .query(ReadDocumentsContract.ReadDocuments.CONTENT_URI, projection,
                        "is_deleted = 0", null, null);

        if (cursor != null) {
            while (cursor.moveToNext()) {
                String documentId = cursor.getString(0);
                localIdentifiers.add(documentId);
            }
            cursor.close();
        }

        return localIdentifiers;
    }

    /**
     * Always sets is_deleted to false, so marking a previously unread document revives its row.
     * read_at and changed_at get the same current time, and needs_sync is set for upload.
     */
    private boolean upsertRead(String identifier) {
        long time = System.currentTimeMillis();
        ContentValues values = buildValues(identifier, true, false, time, time);
        if (exists(identifier)) {
            String[] selectionArgs = {identifier};
            int rowsUpdated = context.getContentResolver()
                    .update(ReadDocumentsContract.ReadDocuments.CONTENT_URI, values,
                            "identifier = ?",
                            selectionArgs);

            return rowsUpdated > 0;
        } else {
            Uri uri = context.getContentResolver()
                    .insert(ReadDocumentsContract.ReadDocuments.CONTENT_URI, values);
            return uri != null;
        }
    }

    /**
     * markRead and markUnread call both notifyChanged and requestSync after a successful write.
     */
    private void notifyChanged() {
        StorageNotificationHelper.postNeedSync();
    }

    private void requestSync() {
        StorageNotificationHelper.postReadLessonChanged();
    }

    /**
     * Queries the provider each time rather than using the cached set, ordered newest read first.
     */
    public List<String> getRecentIdentifiers() {
        String[] projection = {"identifier"};
        Cursor cursor = context.getContentResolver()
                .query(ReadDocumentsContract.ReadDocuments.CONTENT_URI, projection,
                        "is_deleted = 0", null,
                        "read_at DESC");
        List<String> identifiers = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String documentId = cursor.getString(0);
                identifiers.add(documentId);
            }
            cursor.close();
        }
        return identifiers;
    }

    /**
     * Includes soft-deleted rows so that unread marks are uploaded as well. The caller owns and
     * closes the cursor.
     */
    public Cursor queryUnsynced() {
        String[] projection = {"identifier",
                "is_deleted",
                "read_at",
                "changed_at"};
        return context.getContentResolver().query(ReadDocumentsContract.ReadDocuments.CONTENT_URI,
                projection, "needs_sync = 1", null, null);
    }

    /**
     * Checks only the in-memory set; no provider query.
     */
    public boolean isRead(String identifier) {
        return identifiers.contains(identifier);
    }

    /**
     * The set and the notices change only when the insert or update succeeded.
     */
    public void markRead(String identifier) {
        if (upsertRead(identifier)) {
            identifiers.add(identifier);
            notifyChanged();
            requestSync();
        }
    }

    /**
     * Same pass as for ratings: rewinds first, and rows changed strictly after the sync date keep
     * needs_sync = 1 for the next upload.
     */
    public void collectSyncedOperations(Cursor cursor,
                                        List<ContentProviderOperation> operations,
                                        Date lastSuccessfulSyncDate) {
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            JsonReadDocument readDocument = fromCursor(cursor);
            if (readDocument.getChangedAt().after(lastSuccessfulSyncDate)) {
                continue;
            }
            ContentValues updateValues = new ContentValues();
            updateValues.put("needs_sync", false);
            ContentProviderOperation operation = ContentProviderOperation.newUpdate(
                    ReadDocumentsContract.ReadDocuments.CONTENT_URI)
                    .withValues(updateValues)
                    .withSelection("identifier = ?",
                            new String[]{readDocument.getDocumentId()})
                    .build();
            operations.add(operation);
        }
    }

    /**
     * With no row for the identifier, nothing is written or synced and only the cached entry is
     * dropped. Otherwise the row is soft-deleted with needs_sync set, and the set changes only if
     * the update touched a row.
     */
    public void markUnread(String identifier) {
        if (exists(identifier)) {
            long changedAt = System.currentTimeMillis();
            ContentValues values = new ContentValues();
            values.put("is_deleted", true);
            values.put("needs_sync", true);
            values.put("changed_at", changedAt);

            String[] selectionArgs = {identifier};
            int rowsUpdated = context.getContentResolver()
                    .update(ReadDocumentsContract.ReadDocuments.CONTENT_URI, values,
                            "identifier = ?",
                            selectionArgs);

            if (rowsUpdated > 0) {
                identifiers.remove(identifier);
                notifyChanged();
                requestSync();
            }
        } else {
            identifiers.remove(identifier);
        }
    }

    /**
     * Returns false at the first element that cannot be mapped; operations already added for
     * earlier elements stay in the list.
     */
    public boolean applyRemoteReads(JsonNode nodeArray,
                                    List<ContentProviderOperation> operations) {
        for (JsonNode node : nodeArray) {
            JsonReadDocument readDocument;
            ObjectReader reader = JsonMapper.getReader();
            try {
                readDocument = reader.treeToValue(node, JsonReadDocument.class);
            } catch (JsonProcessingException e) {
                return false;
            }

            if (readDocument.isDeleted()) {
                operations.add(buildDeleteOperation(readDocument.getDocumentId()));
            } else {
                operations.add(buildUpsertOperation(readDocument));
            }
        }
        return true;
    }

    /**
     * Replaces the cached set and re-runs the legacy migration; call it after applying remote
     * operations so that isRead reflects them.
     */
    public void reload() {
        identifiers = queryIdentifiers();
    }

}
