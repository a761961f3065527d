package util;

import android.content.Context;
import android.text.TextUtils;

import java.util.Arrays;

import org.pridara.duchinese.models.CoreWord.Level;

/**
 * Writes a course's levels as their titles, joined with commas.
 */
public class LevelFormatter {

    /** Null levels give an empty text. */
    public static String format(Context context, String[] levels) {
        if (levels == null) {
            return "";
        }
        return TextUtils.join(", ", Level.toTitles(Level.parseAll(Arrays.asList(levels))));
    }
}
