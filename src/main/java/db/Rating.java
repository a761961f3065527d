package db;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.BaseColumns;

public class Rating {
    public static final class RatingContract implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://org.pridara.duchinese.provider/ratings");
    }

    /**
     * Only the presence of the columns the ratings table requires is checked; null values still pass.
     */
    public static boolean isValidRating(ContentValues values) {
        return values.containsKey("type") &&
                values.containsKey("identifier") &&
                values.containsKey("rating") &&
                values.containsKey("rated_at");
    }
}
