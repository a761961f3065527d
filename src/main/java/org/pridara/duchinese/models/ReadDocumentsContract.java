/*
 * Describes the read-documents content provider URI and checks that values to store carry both
 * identifier and read_at keys.
 */
package org.pridara.duchinese.models;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

public class ReadDocumentsContract {
    public static final class ReadDocuments implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://org.pridara.duchinese.provider/read_documents");
    }

    /**
     * Only key presence is checked, so a key mapped to null still passes.
     */
    public static boolean isValidReadDocument(ContentValues values) {
        return values.containsKey("identifier") &&
                values.containsKey("read_at");
    }
}
