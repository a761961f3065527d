/*
 * Keeps the local favorites table (the "saves" rows) in step with lessons and courses, for regular
 * favorites and for offline downloads, which are separate rows told apart by an is_download flag.
 * One process-wide instance caches two in-memory sets of (type, identifier) pairs: one for
 * non-deleted favorites, one for non-deleted downloads. The is...Favorite and is...Downloaded
 * checks answer from these sets without a query. Changes are written through the content resolver,
 * often as one applyBatch built from operations made here and by the lesson and collection stores,
 * and the sets and the MediaCache are only changed after the write succeeds. Sync is split across
 * pendingChangesCursor, clearPendingChanges and applyRemoteFavorites, which append operations to a
 * caller-owned list that the caller applies.
 */
package app.cache;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;

import androidx.core.util.Pair;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.arrays.ProjectionMerger;
import app.content2.Logger;
import app.content2.MediaCache;
import app.serialization.ModelDecoders;

import org.pridara.duchinese.models.FavoritesContract;
import org.pridara.duchinese.models.LessonContract;
import org.pridara.duchinese.models.json.CRCollection;
import org.pridara.duchinese.models.json.JsonFavorite;
import org.pridara.duchinese.models.json.JsonFavoriteCourse;
import org.pridara.duchinese.models.json.JsonFavoriteLesson;
import org.pridara.duchinese.models.json.ListDocument;
import org.pridara.duchinese.models.json.Studiable;

public class FavoriteStore {
    private final Context context;
    private final CollectionStore collectionStore;
    private final FavoritesStore lessonStore;
    private final MediaCache downloader;

    /**
     * Keyed by document type plus identifier, so a lesson and a course that share an identifier
     * are separate entries. Holds only rows with is_download = 0; insertFavorite adds,
     * removeFavorite removes, and reloadFavorites replaces the whole set.
     */
    private Set<Pair<JsonFavorite.DocumentType, String> >favoriteKeys;
    /**
     * Same shape as favoriteKeys but for is_download = 1 rows. downloadCourse and downloadLesson
     * add to it, the delete...Download methods remove from it, and clearFavorites reloads it from
     * the database.
     */
    private Set<Pair<JsonFavorite.DocumentType, String> >downloadKeys;

    private static FavoriteStore instance;
    /**
     * The number of saves columns (five) that come first in the merged projections;
     * lessonFromCursor uses it as the lesson start offset, and collectionFromCursor adds the
     * lesson column count to it.
     */
    private static final int COLUMN_COUNT = FavoriteStore.projectionColumns().length;

    /**
     * Synchronized so that concurrent first calls build only one instance; after that the context
     * argument is ignored.
     */
    public static synchronized FavoriteStore getInstance(Context context) {
        if (instance == null) {
            instance = new FavoriteStore(context);
        }
        return instance;
    }

    /**
     * The application context is kept rather than the caller's, so the long-lived singleton does
     * not hold on to a shorter-lived context. Both key sets are loaded here with two blocking
     * queries.
     */
    private FavoriteStore(Context context) {
        this.context = context.getApplicationContext();
        favoriteKeys = FavoriteStore.loadFavorites(this.context);
        downloadKeys = FavoriteStore.loadDownloads(this.context);
        collectionStore = CollectionStore.getInstance(context);
        lessonStore = FavoritesStore.getInstance(context);
        downloader = MediaCache.getInstance(context);
    }

    public boolean isLessonDownloaded(ListDocument lesson) {
        // A lesson downloaded as part of a course is recorded only under the course's key, so this
        // returns false for it unless it was also downloaded on its own.
        return downloadKeys.contains(new Pair<JsonFavorite.DocumentType, String>(JsonFavorite.DocumentType.LESSON, lesson.getIdentifier()));
    }

    public boolean isCourseDownloaded(CRCollection course) {
        return downloadKeys.contains(new Pair<JsonFavorite.DocumentType, String>(JsonFavorite.DocumentType.COURSE, course.getIdentifier()));
    }

    public boolean hasDownloads() {
        return !downloadKeys.isEmpty();
    }

    public Cursor lessonCursor(String identifier) {
        return lessonStore.queryByIdentifier(identifier);
    }

    /**
     * Queries the lessons table, not saves, for rows tagged with this course's identifier and
     * flagged as downloads. It uses the lesson store's projection so rows can be read with
     * FavoritesStore.fromCursor at offset 0. The caller must close the cursor, which may be null.
     */
    public Cursor collectionDownloadsCursor(CRCollection course) {
        String[] projection = FavoritesStore.projection();
        String selection = "collection_identifier = ? AND is_download = 1";
        String[] arguments = new String[] {
                course.getIdentifier()
        };
        return this.context.getContentResolver().query(
                LessonContract.Lessons.CONTENT_URI,
                projection,
                selection,
                arguments,
                null);
    }

    /**
     * Reads every row into a lesson and closes the cursor; a null cursor or no rows gives an empty
     * list.
     */
    public List<ListDocument> collectionDocuments(CRCollection course) {
        List<ListDocument> lessonsList = new ArrayList<ListDocument>();
        Cursor cursor = collectionDownloadsCursor(course);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ListDocument lesson = FavoritesStore.fromCursor(cursor, 0);
                lessonsList.add(lesson);
            }
            cursor.close();
        }
        return lessonsList;
    }

    /**
     * Same filter as collectionDownloadsCursor but reads only the identifier column. It returns a
     * new mutable set, which downloadCourse edits to find lessons that have left the course.
     */
    public Set<String> collectionLessonIds(CRCollection course) {
        Set<String> result = new HashSet<>();
        String[] projection = new String[] {"identifier"};
        String selection = "collection_identifier = ? AND is_download = 1";
        String[] arguments = {course.getIdentifier()};
        Cursor cursor = this.context.getContentResolver().query(
                LessonContract.Lessons.CONTENT_URI, projection, selection, arguments, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                String identifier = cursor.getString(0);
                result.add(identifier);
            }
            cursor.close();
        }
        return result;
    }

    public Cursor courseCursor(String collectionID) {
        return collectionStore.queryCollection(collectionID);
    }

    /**
     * Deletes every download row in saves whatever its type and leaves regular favorites alone.
     * The argument array is empty because the selection has no placeholders.
     */
    ContentProviderOperation buildDownloadsDelete() {
        String selection = "is_download = 1";
        String[] arguments = {};
        return ContentProviderOperation.newDelete(FavoritesContract.Favorites.CONTENT_URI)
                .withSelection(selection, arguments).build();
    }

    /**
     * Removes download rows from the lesson store, the collection store and saves in one batch;
     * rows with is_download = 0 are not matched by this class's delete.
     */
    public void clearFavorites() {
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(lessonStore.buildDeleteDownloadsOperation());
        operations.add(collectionStore.deleteDownloadsOperation());
        operations.add(buildDownloadsDelete());
        try {
            this.context.getContentResolver().applyBatch("org.pridara.duchinese.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            // On a failed batch nothing in memory or in the media cache is touched.
            return;
        }
        // The set is reloaded from the database rather than cleared, so it reflects whatever
        // download rows remain after the batch. favoriteKeys needs no reload because favorite rows
        // are not deleted.
        reloadDownloads();
        downloader.clearAll();
    }

    public Cursor favoritesCursor() {
        // Saves columns are merged first, then lesson, then collection columns, which is the
        // layout favoriteFromCursor (indexes 0 to 4), lessonFromCursor and collectionFromCursor
        // read by position.
        String[] projection = ProjectionMerger.merge(new String[][]{
                FavoriteStore.projectionColumns(),
                FavoritesStore.projection(), CollectionStore.getProjection()
        });
        // Soft-deleted favorites and downloads are both excluded; newest favorites come first.
        String selection = "saves.is_deleted = 0 AND saves.is_download = 0";
        String sortOrder = "saves.favorited_at DESC";
        return this.context.getContentResolver().query(
                FavoritesContract.Favorites.CONTENT_URI_WITH_DOCUMENTS,
                projection,
                selection,
                null,
                sortOrder
        );
    }

    public boolean isCourseFavorite(CRCollection course) {
        return favoriteKeys.contains(new Pair<JsonFavorite.DocumentType, String>(JsonFavorite.DocumentType.COURSE, course.getIdentifier()));
    }

    public boolean isLessonFavorite(ListDocument lesson) {
        return favoriteKeys.contains(new Pair<JsonFavorite.DocumentType, String>(JsonFavorite.DocumentType.LESSON, lesson.getIdentifier()));
    }

    /**
     * Checks both document types because only the identifier is known; true if either a lesson or
     * a course favorite has it.
     */
    public boolean isFavoriteIdentifier(String identifier) {
        return favoriteKeys.contains(new Pair<JsonFavorite.DocumentType, String>(JsonFavorite.DocumentType.LESSON, identifier)) ||
                favoriteKeys.contains(new Pair<JsonFavorite.DocumentType, String>(JsonFavorite.DocumentType.COURSE, identifier));
    }

    /**
     * Dispatches on the runtime type; any other Studiable returns false and changes nothing. The
     * toggles decide from the document's own isFavorite flag, not from favoriteKeys.
     */
    public boolean toggleFavorite(Studiable document) {
        if (document instanceof ListDocument)
            return toggleLessonFavorite((ListDocument)document);
        else if (document instanceof CRCollection)
            return toggleCourseFavorite((CRCollection)document);
        return false;
    }

    public boolean addLessonFavorite(ListDocument lesson) {
        // The lesson row is saved first so the favorite has a document to join with; if that save
        // fails no favorite row is written, but if the favorite write fails afterwards the lesson
        // row stays.
        if (!lessonStore.save(lesson)) {
            return false;
        }
        return addDocumentFavorite(JsonFavorite.DocumentType.LESSON, lesson.getIdentifier());
    }

    public boolean addCourseFavorite(CRCollection course) {
        if (!collectionStore.add(course))
            return false;
        return addDocumentFavorite(JsonFavorite.DocumentType.COURSE, course.getIdentifier());

    }

    /**
     * The sync notification is posted only when the row was written.
     */
    private boolean addDocumentFavorite(JsonFavorite.DocumentType documentType, String documentIdentifier) {
        boolean success = insertFavorite(documentType, documentIdentifier);
        if (success) {
            notifyChanged();
        }
        return success;
    }

    private boolean insertFavorite(JsonFavorite.DocumentType documentType, String documentIdentifier) {
        // The in-memory set changes only after the database write succeeds, so a failed write
        // leaves isLessonFavorite and isCourseFavorite unchanged.
        boolean success = upsertFavorite(documentType, documentIdentifier);
        if (success) {
            favoriteKeys.add(new Pair<JsonFavorite.DocumentType, String>(documentType, documentIdentifier));
        }

        return success;
    }

    /**
     * Deletes, in one batch, the course's download row in saves, the download row of each given
     * lesson, and the collection's download row. Only lessons in the supplied list are removed
     * from the lesson table. After success it drops the course key from downloadKeys and removes
     * cached media; after failure it returns false and changes nothing in memory or on disk.
     */
    public boolean deleteCourseDownload(CRCollection course, List<ListDocument> lessons) {
        String courseID = course.getIdentifier();
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        operations.add(buildDelete(JsonFavorite.DocumentType.COURSE, courseID, true));
        for (ListDocument lesson: lessons) {
            operations.add(lessonStore.buildDeleteOperationForDownload(lesson.getIdentifier(), true));
        }
        operations.add(collectionStore.deleteOperationFor(courseID, true));
        try {
            this.context.getContentResolver().applyBatch("org.pridara.duchinese.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            return false;
        }
        this.downloadKeys.remove(new Pair<JsonFavorite.DocumentType, String>(JsonFavorite.DocumentType.COURSE, courseID));
        downloader.removeCollection(course);
        for (ListDocument lesson: lessons) {
            downloader.removeDocument(lesson);
        }
        return true;
    }

    /**
     * Deletes the lesson's saves download row and its downloaded lesson row in one batch, then
     * updates downloadKeys and the media cache only if the batch succeeded.
     */
    public boolean deleteLessonDownload(ListDocument lesson) {
        String identifier = lesson.getIdentifier();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(buildDelete(JsonFavorite.DocumentType.LESSON, identifier, true));
        operations.add(lessonStore.buildDeleteOperationForDownload(identifier, true));
        try {
            this.context.getContentResolver().applyBatch("org.pridara.duchinese.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            return false;
        }
        this.downloadKeys.remove(new Pair<JsonFavorite.DocumentType, String>(JsonFavorite.DocumentType.LESSON, identifier));
        downloader.removeDocument(lesson);
        return true;
    }

    /**
     * Saves the course and every lesson with the download flag, removes downloaded lessons no
     * longer in the list, and upserts the course's download row, all in one batch. Media prefetch
     * starts only after the batch succeeds.
     */
    public boolean downloadCourse(CRCollection course, List<ListDocument> lessons) {
        String courseID = course.getIdentifier();
        // Starts as every lesson currently stored as a download for this course; the loop below
        // removes each lesson still in the list, so what remains has left the course. Example:
        // stored {a, b, c} and lessons [b, c, d] leave {a}, so b, c and d are upserted and a is
        // deleted.
        Set<String> existingDownloadsIDs = collectionLessonIds(course);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        operations.add(collectionStore.saveOperationFor(course, true));
        for (ListDocument lesson: lessons) {
            operations.add(lessonStore.buildUpsertOperationWithFlags(lesson, true, courseID));
            existingDownloadsIDs.remove(lesson.getIdentifier());
        }
        for (String deprecatedID : existingDownloadsIDs) {
            operations.add(lessonStore.buildDeleteOperationForDownload(deprecatedID, true));
        }
        // buildFavoriteUpsert queries for an existing row now, while the batch is being built, so
        // it chooses update or insert from the state before the batch runs.
        operations.add(buildFavoriteUpsert(JsonFavorite.DocumentType.COURSE, courseID));
        try {
            this.context.getContentResolver().applyBatch("org.pridara.duchinese.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            return false;
        }
        this.downloadKeys.add(new Pair<JsonFavorite.DocumentType, String>(JsonFavorite.DocumentType.COURSE, courseID));
        downloader.prefetchCollectionImage(course);
        // Course lessons are prefetched with false and the course identifier, unlike the
        // single-lesson path in downloadLesson, which passes true.
        for (ListDocument lesson: lessons) {
            downloader.prefetchDocument(lesson, false, courseID);
        }
        return true;
    }

    public boolean downloadLesson(ListDocument lesson) {
        String lessonID = lesson.getIdentifier();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        // The lesson is stored with the download flag and no collection identifier, which keeps it
        // out of collectionDownloadsCursor and collectionLessonIds for any course.
        operations.add(lessonStore.buildUpsertOperationWithFlags(lesson, true, null));
        operations.add(buildFavoriteUpsert(JsonFavorite.DocumentType.LESSON, lessonID));
        try  {
            this.context.getContentResolver().applyBatch("org.pridara.duchinese.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            return false;
        }
        this.downloadKeys.add(new Pair<JsonFavorite.DocumentType, String>(JsonFavorite.DocumentType.LESSON, lessonID));
        downloader.prefetchDocument(lesson, true);
        return true;
    }

    /* Load all of the lessons and courses that need to be prefetched for offline use and pass them
     * on to the MediaCache. */
    public void resumeDownloads() {
        // Each item found is added to keepList whether or not it needs prefetching, because the
        // full list is then passed to pruneFiles. If the query returns null, pruneFiles still runs
        // with an empty list.
        Cursor cursor = downloadsCursor();
        List<Studiable> keepList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // The five saves columns at the front of the joined row give the type, which
                // decides whether lesson or collection columns are read from the same row.
                JsonFavorite favorite = favoriteFromCursor(cursor);
                if (favorite.getDocumentType() == JsonFavorite.DocumentType.LESSON) {
                    try {
                        ListDocument lesson = lessonFromCursor(cursor);
                        keepList.add(lesson);
                        if (!downloader.isDocumentComplete(lesson, true)) {
                            downloader.prefetchDocument(lesson, true);
                        }
                    }
                    catch (NullPointerException ex) {
                        // A lesson that throws while being read is logged and skipped, so it is
                        // not in keepList.
                        Logger.recordNonFatal("LessonsStore", "Failed to resume lesson download for favorite id:" + favorite.getDocumentId());
                    }
                }
                else if (favorite.getDocumentType() == JsonFavorite.DocumentType.COURSE) {
                    CRCollection course = collectionFromCursor(cursor);
                    keepList.add(course);
                    if (!downloader.hasCollectionImage(course)) {
                        downloader.prefetchCollectionImage(course);
                    }
                    // Course downloads keep their lessons only in the lessons table, tagged with
                    // the course identifier, so a second query per course is needed to find them.
                    Cursor downloadCursor = collectionDownloadsCursor(course);
                    if (downloadCursor != null) {
                        while (downloadCursor.moveToNext()) {
                            ListDocument lesson = FavoritesStore.fromCursor(downloadCursor, 0);
                            if (!downloader.isDocumentComplete(lesson, false)) {
                                downloader.prefetchDocument(lesson, false, course.getIdentifier());
                            }
                            keepList.add(lesson);
                        }
                        downloadCursor.close();
                    }
                }
            }
            cursor.close();
        }
        downloader.pruneFiles(keepList);
    }

    /**
     * Same joined query and column layout as favoritesCursor, but for download rows (is_download =
     * 1), newest first.
     */
    public Cursor downloadsCursor() {
        String[] projection = ProjectionMerger.merge(new String[][]{
                FavoriteStore.projectionColumns(),
                FavoritesStore.projection(),
                CollectionStore.getProjection()
        });
        String selection = "saves.is_deleted = 0 AND saves.is_download = 1";

        String sortOrder = "saves.favorited_at DESC";
        return this.context.getContentResolver()
                .query(FavoritesContract.Favorites.CONTENT_URI_WITH_DOCUMENTS, projection, selection, null, sortOrder);

    }

    /**
     * Columns are in the same order as projectionColumns, so favoriteFromCursor can read these
     * rows. is_deleted is not filtered, so soft-deleted favorites are included and their deletion
     * can be sent; download rows are excluded.
     */
    public Cursor pendingChangesCursor() {
        String[] projection = {
                "type",
                "identifier",
                "is_deleted",
                "favorited_at",
                "changed_at"
        };
        String selection = "needs_sync = 1 AND is_download = 0";
        return context.getContentResolver().query(FavoritesContract.Favorites.CONTENT_URI,
                projection,
                selection,
                null,
                null);
    }

    public void clearPendingChanges(Cursor cursor, List<ContentProviderOperation> operations, Date cutoff) {
        // Rewinds to before the first row so a cursor the caller has already iterated can be
        // walked again.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            JsonFavorite favorite = favoriteFromCursor(cursor);
            // Rows changed after the cutoff keep needs_sync, so edits made while a sync was in
            // flight stay pending. Example: with a cutoff of 1000 ms, a row changed at 1001 is
            // skipped and one changed at exactly 1000 is cleared, since after is strict.
            if (favorite.getChangedAt().after(cutoff)) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.put("needs_sync", false);
            // The selection matches on identifier alone, so every saves row with that identifier
            // is updated, whatever its type or download flag.
            ContentProviderOperation operation =
                    ContentProviderOperation.newUpdate(FavoritesContract.Favorites.CONTENT_URI).withValues(values)
                            .withSelection("identifier = ?",
                                    new String[]{favorite.getDocumentId()}).build();
            operations.add(operation);
        }
    }

    /**
     * Walks each element of the JSON node; the first decode exception returns false, and any
     * operations already appended stay in the list. A null decode result is skipped.
     */
    public boolean applyRemoteFavorites(JsonNode json, List<ContentProviderOperation> operations) {
        for (JsonNode itemJSON : json) {
            JsonFavorite modelObject;
            try {
                modelObject = ModelDecoders.decodeJsonFavorite(itemJSON.toString());
            }
            catch (Exception e) {
                return false;
            }
            if (modelObject == null) continue;

            // A remote deletion removes the regular favorite row and the lesson or collection row
            // outright rather than soft-deleting them.
            if (modelObject.isDeleted()) {
                operations.add(buildFavoriteDelete(modelObject.getDocumentType(), modelObject.getDocumentId()));
                switch (modelObject.getDocumentType()) {
                    case LESSON:
                        operations.add(lessonStore.buildDeleteOperation(modelObject.getDocumentId()));
                        break;
                    case COURSE:
                        operations.add(collectionStore.deleteOperation(modelObject.getDocumentId()));
                }
            } else {
                operations.add(buildFavoriteSync(modelObject));
                switch (modelObject.getDocumentType()) {
                    case LESSON:
                        // These casts depend on the decoder returning the lesson or course subtype
                        // that matches the document type.
                        JsonFavoriteLesson favoriteLesson = (JsonFavoriteLesson) modelObject;
                        operations.add(lessonStore.buildUpsertOperation(favoriteLesson.getLesson()));
                        break;
                    case COURSE:
                        JsonFavoriteCourse favoriteCourse = (JsonFavoriteCourse) modelObject;
                        operations.add(collectionStore.saveOperation(favoriteCourse.getCourse()));
                        break;
                }
            }
        }
        return true;
    }

    private boolean toggleCourseFavorite(CRCollection course) {
        if (course.isFavorite()) {
            return removeCourseFavorite(course);
        } else {
            return addCourseFavorite(course);
        }
    }

    private boolean toggleLessonFavorite(ListDocument lesson) {
        if (lesson.isFavorite()) {
            return unfavoriteLesson(lesson);
        } else {
            return addLessonFavorite(lesson);
        }
    }

    /**
     * The favorite is marked deleted first and the collection row is deleted only if that worked;
     * if the collection delete then fails the method returns false with the favorite already
     * marked.
     */
    public boolean removeCourseFavorite(CRCollection course) {
        boolean favoriteDeleteSuccess = removeFavorite(JsonFavorite.DocumentType.COURSE, course.getIdentifier());
        if (!favoriteDeleteSuccess) {
            return false;
        }
        return collectionStore.delete(course);
    }

    /**
     * Same order as removeCourseFavorite, for a lesson: mark the favorite deleted, then delete the
     * lesson row.
     */
    public boolean unfavoriteLesson(ListDocument lesson) {
        boolean favoriteDeleteSuccess = removeFavorite(JsonFavorite.DocumentType.LESSON, lesson.getIdentifier());
        if (!favoriteDeleteSuccess) {
            return false;
        }
        return lessonStore.delete(lesson);
    }

    /**
     * Reads non-deleted regular favorites into a new set; duplicate rows collapse into one entry,
     * and a null cursor gives an empty set.
     */
    private static Set<Pair<JsonFavorite.DocumentType, String> > loadFavorites(Context context) {
        String[] projection = new String[] {
                "type",
                "identifier"
        };
        String selection = "is_deleted = 0 AND is_download = 0";

        Cursor cursor = context.getContentResolver().query(FavoritesContract.Favorites.CONTENT_URI, projection, selection, null, null);
        Set<Pair<JsonFavorite.DocumentType, String> > result = new HashSet<Pair<JsonFavorite.DocumentType, String>>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(new Pair<JsonFavorite.DocumentType, String>(
                        JsonFavorite.DocumentType.fromString(cursor.getString(0)),
                        cursor.getString(1)));
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Same as loadFavorites but for rows with is_download = 1.
     */
    private static Set<Pair<JsonFavorite.DocumentType, String> > loadDownloads(Context context) {
        String[] projection = new String[] {
                "type",
                "identifier"
        };
        String selection = "is_deleted = 0 AND is_download = 1";
        Cursor cursor = context.getContentResolver().query(FavoritesContract.Favorites.CONTENT_URI, projection, selection, null, null);
        Set<Pair<JsonFavorite.DocumentType, String> > result = new HashSet<>();

        if (cursor != null) {
            while (cursor.moveToNext()) {
                result.add(new Pair<>(
                        JsonFavorite.DocumentType.fromString(cursor.getString(0)),
                        cursor.getString(1)
                ));
            }
            cursor.close();
        }
        return result;
    }

    /*
     * Update all in-memory caches from the local database.
     */
    public void reloadAll() {
        reloadFavorites();
        reloadDownloads();
    }

    /**
     * The order is fixed because favoriteFromCursor reads by index: type, identifier, is_deleted,
     * favorited_at, changed_at. A new array is returned on each call.
     */
    private static String[] projectionColumns() {
        return new String[] {
                "saves.type",
                "saves.identifier",
                "saves.is_deleted",
                "saves.favorited_at",
                "saves.changed_at"
        };
    }

    /**
     * Reads by position, not by column name, so it works on any cursor whose first five columns
     * follow projectionColumns. Non-zero is_deleted means deleted, and both timestamps are epoch
     * milliseconds.
     */
    public static JsonFavorite favoriteFromCursor(Cursor cursor) {
        String[] projection = projectionColumns();
        if (projection.length < 5)
            throw new AssertionError("Projection count is lower than the expected length (5)");
        return JsonFavorite.create (
                JsonFavorite.DocumentType.fromString(cursor.getString(0)),
                cursor.getString(1),
                cursor.getInt(2) != 0,
                new Date(cursor.getLong(3)),
                new Date(cursor.getLong(4))
        );
    }

    // generate a ContentProviderOperation to delete a favorite by document
    private ContentProviderOperation buildFavoriteDelete(JsonFavorite.DocumentType documentType, String identifier) {
        return buildDelete(documentType, identifier, false);
    }

    // generate a ContentProviderOperation to delete a regular favorite or a download
    private ContentProviderOperation buildDelete(JsonFavorite.DocumentType documentType, String identifier, boolean isDownload) {
        // The download flag is passed as "1" or "0" because selection arguments are strings.
        String selection = "type = ? AND identifier = ? AND is_download = ?";
        String[] arguments = {
                documentType.getString(), identifier, isDownload ? "1" : "0" };
        return ContentProviderOperation.newDelete(FavoritesContract.Favorites.CONTENT_URI)
                .withSelection(selection, arguments).build();
    }

    /**
     * The key is removed and a sync notification posted only when markDeleted reports success,
     * which includes the case where no row existed.
     */
    private boolean removeFavorite(JsonFavorite.DocumentType documentType, String identifier) {
        boolean success = markDeleted(documentType, identifier);

        if (success) {
            favoriteKeys.remove(new Pair<>(documentType, identifier));
            notifyChanged();
        }

        return success;
    }

    /**
     * A soft delete: the row stays but is marked deleted and needing sync, with changed_at set to
     * now, so the removal can be sent later by pendingChangesCursor. Null arguments return false;
     * a missing row counts as success.
     */
    private boolean markDeleted(JsonFavorite.DocumentType documentType, String identifier) {
        if (documentType == null || identifier == null) {
            return false;
        }

        boolean found = rowExists(documentType, identifier, false);

        if (!found) {
            return true;
        }

        ContentValues values = new ContentValues();
        values.put("is_deleted", true);
        values.put("needs_sync", true);
        values.put("changed_at",
                (Long)(System.currentTimeMillis()));

        String selection = "type = ? AND identifier = ? AND is_download = 0";
        String[] arguments = {
                documentType.getString(),
                identifier
        };
        ContentResolver contentResolver = context.getContentResolver();
        int rowCount = contentResolver.update(FavoritesContract.Favorites.CONTENT_URI, values, selection, arguments);
        if (rowCount > 0) {
            return true;
        }
        return false;
    }

    private boolean rowExists(JsonFavorite.DocumentType documentType, String identifier, boolean is_download) {
        String[] projection = {
                "_id"
        };
        String selection = "type = ? AND identifier = ? AND is_download = ?";
        String[] arguments = {documentType.getString(), identifier, is_download ? "1" : "0"};
        ContentResolver contentResolver = this.context.getContentResolver();
        Cursor cursor = contentResolver.query(FavoritesContract.Favorites.CONTENT_URI, projection, selection, arguments, null);
        boolean found = false;
        if (cursor != null) {
            found = cursor.getCount() > 0;
            cursor.close();
        }
        return found;
    }

    /**
     * Writes a regular favorite with needs_sync set and both timestamps set to now. An existing
     * row, even a soft-deleted one, is updated with is_deleted cleared, which revives it;
     * otherwise a row is inserted. Success is a non-zero update count or a non-null insert URI.
     */
    private boolean upsertFavorite(JsonFavorite.DocumentType documentType, String identifier) {
        long currentTime = System.currentTimeMillis();
        ContentValues values = buildValues(documentType, identifier, true, currentTime, currentTime, false);
        ContentResolver contentResolver = this.context.getContentResolver();

        boolean upserted = false;
        if (rowExists(documentType, identifier, false)) { // just update
            values.put("is_deleted", false);
            String selection = "type = ? AND identifier = ? AND is_download = 0";
            String[] arguments = {
                documentType.getString(),
                identifier
            };
            int rowCount = contentResolver.update(
                FavoritesContract.Favorites.CONTENT_URI, values, selection, arguments);
            upserted = (rowCount > 0 ? true : false);
        } else { // insert
            Uri uri = contentResolver.insert(FavoritesContract.Favorites.CONTENT_URI, values);
            upserted = (uri != null ? true : false);
        }
        return upserted;
    }

    /**
     * Builds the operation for a download row, with needs_sync false so downloads are never sent
     * for sync. On update it also clears is_deleted.
     */
    private ContentProviderOperation buildFavoriteUpsert(JsonFavorite.DocumentType documentType, String identifier) {
        long currentTime = System.currentTimeMillis();
        ContentValues values = buildValues(documentType, identifier, false, currentTime, currentTime, true);
        ContentProviderOperation.Builder builder;
        if (rowExists(documentType, identifier, true)) { // update
            values.put("is_deleted", false);
            String selection = "type = ? AND identifier = ? AND is_download = 1";
            String[] arguments = { documentType.getString(), identifier };
            builder = ContentProviderOperation.newUpdate(FavoritesContract.Favorites.CONTENT_URI);
            builder.withSelection(selection, arguments);
        } else { // insert
            builder = ContentProviderOperation.newInsert(FavoritesContract.Favorites.CONTENT_URI);
        }
        builder.withValues(values);
        return builder.build();
    }

    /**
     * Applies a server favorite with needs_sync false and the server's timestamps. The update
     * skips a row that is deleted locally and still waiting to sync (is_deleted = 1 and needs_sync
     * = 1), so an unfavorite not yet sent is not overwritten.
     */
    private ContentProviderOperation buildFavoriteSync(JsonFavorite favorite) {
        boolean exists = rowExists(favorite.getDocumentType(), favorite.getDocumentId(), false);
        if (exists) {
            return ContentProviderOperation.newUpdate(FavoritesContract.Favorites.CONTENT_URI)
                    .withValues(buildValues(
                            favorite.getDocumentType(),
                            favorite.getDocumentId(),
                            false,
                            favorite.getChangedAt().getTime(),
                            favorite.getFavoritedAt().getTime(),
                            false))
                    .withSelection("type = ? AND identifier = ? AND is_download = 0 AND (is_deleted = 0 OR needs_sync = 0)",
                            new String[]{ favorite.getDocumentType().getString(), favorite.getDocumentId() }).build();
        } else {
            return ContentProviderOperation.newInsert(FavoritesContract.Favorites.CONTENT_URI)
                    .withValues(buildValues(
                            favorite.getDocumentType(),
                            favorite.getDocumentId(),
                            false,
                            favorite.getChangedAt().getTime(),
                            favorite.getFavoritedAt().getTime(),
                            false)).build();
        }
    }

    /**
     * changedAt comes before favoritedAt, and both are longs, so swapped arguments would still
     * compile.
     */
    private ContentValues buildValues(JsonFavorite.DocumentType documentType,
                                      String identifier,
                                      boolean needsSync,
                                      long changedAt,
                                      long favoritedAt,
                                      boolean isDownload) {
        ContentValues result = new ContentValues();
        result.put("type", documentType.getString());
        result.put("identifier", identifier);
        result.put("needs_sync", needsSync);
        result.put("changed_at", changedAt);
        result.put("favorited_at", favoritedAt);
        result.put("is_download", isDownload);
        return result;
    }

    private void notifyChanged() {
        StorageNotificationHelper.postNeedSync();
    }

    /**
     * Replaces the set object instead of clearing it in place.
     */
    private void reloadFavorites() {
        favoriteKeys = loadFavorites(this.context);
    }

    private void reloadDownloads() {
        downloadKeys = loadDownloads(this.context);
    }

    /**
     * Collection columns start after the saves and lesson columns; for example, with 5 saves
     * columns and 20 lesson columns the collection is read from index 25.
     */
    public static CRCollection collectionFromCursor(Cursor cursor) {
        return CollectionStore.fromCursor(cursor, COLUMN_COUNT + FavoritesStore.getColumnCount());
    }

    public static ListDocument lessonFromCursor(Cursor cursor) {
        return FavoritesStore.fromCursor(cursor, COLUMN_COUNT);
    }
}
