/*
 * Stores course collections as rows of a content provider table, keyed by identifier plus an
 * is_download flag, so one collection can have a cached row (0) and a downloaded row (1) at once.
 * The direct add and delete calls touch only the is_download = 0 row, while the batch builders
 * return ContentProviderOperation objects for either flag that the caller applies later. Saving
 * first calls exists to choose between update and insert. fromCursor reads the columns in the
 * exact order getProjection lists them, starting at a caller-given offset. One shared instance is
 * reached through getInstance.
 */
package app.cache;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.content2.PinyinUtils;
import org.pridara.duchinese.models.CourseContract;
import org.pridara.duchinese.models.json.CRCollection;

public class CollectionStore {
  private Context context;

  private CollectionStore(Context context) {
    // Keeps the application context, so the instance held in a static field does not retain the
    // caller's Activity.
    this.context = context.getApplicationContext();
  }

  private boolean save(CRCollection collection) {
    ContentValues values = toContentValues(collection);
    // Forces the row into the non-download slot, whatever the collection holds.
    values.put("is_download", false);
    String collectionId = collection.getIdentifier();
    // The existence check picks update or insert, so each identifier keeps at most one is_download
    // = 0 row through this path.
    if (exists(collectionId, false)) {
      ContentResolver resolver = this.context.getContentResolver();
      String where = "identifier = ? AND is_download = 0";
      int updatedCount = resolver.update(
          CourseContract.CourseUris.CONTENT_URI, values, where, new String[] {collectionId});
      // True only if at least one matching row was changed.
      return updatedCount > 0;
    } else {
      Uri uri = this.context.getContentResolver().insert(CourseContract.CourseUris.CONTENT_URI, values);
      // A null Uri from insert means the provider did not add the row.
      return uri != null;
    }
  }

  private ContentValues toContentValues(CRCollection collection) {
    ContentValues cv = new ContentValues();
    cv.put("identifier", collection.getIdentifier());
    cv.put("title", collection.getTitle());
    cv.put("description", collection.getDescription());
    cv.put("large_image_url", collection.getLargeImageUrl());
    cv.put("medium_image_url", collection.getMediumImageUrl());
    // Levels are stored as one comma-joined string, and fromCursor splits this column on ",", so a
    // level identifier containing a comma would not come back intact.
    cv.put("levels", PinyinUtils.joinArray(collection.getLevels(), ","));
    cv.put("lessons_path", collection.getLessonsPath());
    cv.put("lesson_count", collection.getLessonCount());
    cv.put("placeholder_count", collection.getPlaceholderCount());
    return cv;
  }

  /**
   * The offset lets a caller read from a cursor whose collection columns do not start at index 0:
   * with offset 3, identifier is read at 3, levels at 8 and placeholder_count at 11.
   */
  public static CRCollection fromCursor(Cursor cursor, int offset) {
    String[] projection = getProjection();
    // Guards that the projection still supplies the nine columns read at offset through offset +
    // 8.
    if (projection.length < 9) {
      throw new AssertionError("Projection count is lower than the expected length (9)");
    }

    // An empty levels string yields a one-element array holding an empty string, not an empty
    // array.
    String[] levelIdentifiers = cursor.getString(offset + 5).split(",");

    // The type is always STORY, whatever the stored row holds, and the seventh argument is always
    // null.
    CRCollection collection = new CRCollection(cursor.getString(offset),
        cursor.getString(offset + 1), cursor.getString(offset + 2), cursor.getString(offset + 3),
        cursor.getString(offset + 4), levelIdentifiers, null, cursor.getString(offset + 6),
        CRCollection.Type.STORY, cursor.getInt(offset + 7), cursor.getInt(offset + 8), false, true);
    return collection;
  }

  /**
   * Projects only _id, since just the row count matters; a null cursor from the resolver is
   * treated as no row.
   */
  private boolean exists(String collectionId, boolean isDownload) {
    ContentResolver resolver = this.context.getContentResolver();
    String where = "identifier = ? AND is_download = ?";
    Cursor cursor = resolver.query(CourseContract.CourseUris.CONTENT_URI,
        new String[] { "_id" }, where,
        new String[] {collectionId, isDownload ? "1" : "0" }, null);
    if (cursor != null) {
      boolean exists = cursor.getCount() > 0;
      cursor.close();
      return exists;
    }
    return false;
  }

  private static CollectionStore instance;

  /**
   * Synchronized so concurrent first calls create one instance; the context of the first caller is
   * the one kept.
   */
  static synchronized CollectionStore getInstance(Context context) {
    if (instance == null) {
      instance = new CollectionStore(context);
    }
    return instance;
  }

  /**
   * Order must match the indices read in fromCursor; names are qualified with the courses table so
   * the projection also works in joined queries.
   */
  static String[] getProjection() {
    return new String[] {
        "courses.identifier",
        "courses.title",
        "courses.description",
        "courses.large_image_url",
        "courses.medium_image_url",
        "courses.levels",
        "courses.lessons_path",
        "courses.lesson_count",
        "courses.placeholder_count",
    };
  }

  /**
   * A null identifier returns false, while a row that is already absent returns true, so callers
   * can treat both "deleted now" and "was never there" as success.
   */
  private boolean deleteNotDownloaded(String collectionId) {
    if (collectionId == null) {
      return false;
    }
    if (!exists(collectionId, false)) {
      return true;
    } else {
      String where = "identifier = ? AND is_download = 0";
      ContentResolver resolver = this.context.getContentResolver();
      int deletedCount = resolver.delete(CourseContract.CourseUris.CONTENT_URI, where,
          new String[] {collectionId});
      return deletedCount > 0;
    }
  }

  boolean add(CRCollection collection) {
    return save(collection);
  }

  boolean delete(CRCollection collection) {
    return deleteNotDownloaded(collection.getIdentifier());
  }

  /*
   * Prepares a batch set of operations
   */

  ContentProviderOperation deleteDownloadsOperation() {
    // Selects every downloaded row, so one operation clears all downloads.
    String where = "is_download = 1";
    return ContentProviderOperation.newDelete(CourseContract.CourseUris.CONTENT_URI)
        .withSelection(where, new String[] {})
        .build();
  }

  ContentProviderOperation deleteOperation(String collectionId) {
    return deleteOperationFor(collectionId, false);
  }

  /**
   * Unlike deleteNotDownloaded, this does no existence check, so applying it for a missing row is
   * not treated as a failure here.
   */
  ContentProviderOperation deleteOperationFor( String collectionId, boolean isDownloads) {
    String where = "identifier = ? AND is_download = ?";
    return ContentProviderOperation.newDelete(CourseContract.CourseUris.CONTENT_URI)
        .withSelection(where,  new String[] {collectionId, isDownloads ? "1" : "0"})
        .build();
  }

  ContentProviderOperation saveOperation(CRCollection collection) {
    return saveOperationFor(collection, false);
  }

  /**
   * exists runs when the operation is built, not when the batch is applied: if an earlier
   * operation in the same batch inserts this identifier, this one is still built as an insert.
   */
  ContentProviderOperation saveOperationFor(CRCollection collection, boolean isDownloaded) {
    ContentValues values = toContentValues(collection);
    values.put("is_download", isDownloaded);
    String collectionId = collection.getIdentifier();
    if (exists(collectionId, isDownloaded)) {
      String where = "identifier = ? AND is_download = ?";
      return ContentProviderOperation.newUpdate(CourseContract.CourseUris.CONTENT_URI)
          .withValues(values)
          .withSelection(where, new String[] {collection.getIdentifier(), isDownloaded ? "1" : "0"})
          .build();
    } else {
      return ContentProviderOperation.newInsert(CourseContract.CourseUris.CONTENT_URI)
          .withValues(values)
          .build();
    }
  }

  /**
   * Filters on identifier only, so both the downloaded and non-downloaded rows for it can come
   * back.
   */
  public Cursor queryCollection(String identifier) {
    ContentResolver resolver = this.context.getContentResolver();
    return resolver.query(CourseContract.CourseUris.CONTENT_URI,
        CollectionStore.getProjection(),
        "identifier = ?",
        new String[]{identifier}, null);
  }

}
