/*
 * Describes the favorites content provider: three content URIs (plain favorites, favorites with
 * documents, and a sample set) plus a check on values before they are stored.
 */
package org.pridara.duchinese.models;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

public class FavoritesContract {
    public static final class Favorites implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://org.pridara.duchinese.provider/favorites");
        public static final Uri CONTENT_URI_WITH_DOCUMENTS = Uri.parse("content://org.pridara.duchinese.provider/favorites_with_documents");
        public static final Uri CONTENT_URI_SAMPLE = Uri.parse("content://org.pridara.duchinese.provider/favorites_sample");
    }

    /**
     * Checks that the type, identifier and favorited_at keys are present, not their values, so a
     * key mapped to null still passes; a null values argument throws.
     */
    public static boolean isValidFavorite(ContentValues values) {
        return values.containsKey("type") &&
                values.containsKey("identifier") &&
                values.containsKey("favorited_at");

    }
}
