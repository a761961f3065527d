/*
 * Pinyin text helpers built on two static lookup tables filled once in the static block.
 * tonelessMap takes each accented vowel, lower and upper case, to its plain letter, with the ü
 * forms keeping ü. numberedMap takes each vowel, accented or plain, to the letter plus a tone
 * digit, with 0 for plain. toToneless and toNumbered walk the input one char at a time through
 * these tables. colorizeWords builds a spannable string coloured by each word's CoreWord level,
 * and join and joinArray concatenate strings with a delimiter.
 */
package app.content2;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.pridara.duchinese.models.CoreWord;

public class PinyinUtils {
    /**
     * Both maps are written only in the static block below; lookups box each char to a Character
     * key.
     */
    static Map<Character, Character> tonelessMap = new HashMap<Character, Character>();
    static Map<Character, String> numberedMap = new HashMap<Character, String>();

    static {
        tonelessMap.put('\u0101', 'a');
        tonelessMap.put('\u00E1', 'a');
        tonelessMap.put('\u01CE', 'a');
        tonelessMap.put('\u00E0', 'a');
        tonelessMap.put('\u0113', 'e');
        tonelessMap.put('\u00E9', 'e');
        tonelessMap.put('\u011B', 'e');
        tonelessMap.put('\u00E8', 'e');
        tonelessMap.put('\u012B', 'i');
        tonelessMap.put('\u00ED', 'i');
        tonelessMap.put('\u01D0', 'i');
        tonelessMap.put('\u00EC', 'i');
        tonelessMap.put('\u014D', 'o');
        tonelessMap.put('\u00F3', 'o');
        tonelessMap.put('\u01D2', 'o');
        tonelessMap.put('\u00F2', 'o');
        tonelessMap.put('\u016B', 'u');
        tonelessMap.put('\u00FA', 'u');
        tonelessMap.put('\u01D4', 'u');
        tonelessMap.put('\u00F9', 'u');
        tonelessMap.put('\u01D6', '\u00FC');
        tonelessMap.put('\u01D8', '\u00FC');
        tonelessMap.put('\u01DA', '\u00FC');
        tonelessMap.put('\u01DC', '\u00FC');
        tonelessMap.put('\u0100', 'A');
        tonelessMap.put('\u00C1', 'A');
        tonelessMap.put('\u01CD', 'A');
        tonelessMap.put('\u00C0', 'A');
        tonelessMap.put('\u0112', 'E');
        tonelessMap.put('\u00C9', 'E');
        tonelessMap.put('\u011A', 'E');
        tonelessMap.put('\u00C8', 'E');
        tonelessMap.put('\u012A', 'I');
        tonelessMap.put('\u00CD', 'I');
        tonelessMap.put('\u01CF', 'I');
        tonelessMap.put('\u00CC', 'I');
        tonelessMap.put('\u014C', 'O');
        tonelessMap.put('\u00D3', 'O');
        tonelessMap.put('\u01D1', 'O');
        tonelessMap.put('\u00D2', 'O');
        tonelessMap.put('\u016A', 'U');
        tonelessMap.put('\u00DA', 'U');
        tonelessMap.put('\u01D3', 'U');
        tonelessMap.put('\u00D9', 'U');
        tonelessMap.put('\u01D5', '\u00DC');
        tonelessMap.put('\u01D7', '\u00DC');
        tonelessMap.put('\u01D9', '\u00DC');
        tonelessMap.put('\u01DB', '\u00DC');

        // Plain vowels map to digit 0, so toNumbered turns an unaccented vowel into, for example,
        // "a0" rather than leaving it bare.
        numberedMap.put('a', "a0");
        numberedMap.put('\u0101', "a1");
        numberedMap.put('\u00E1', "a2");
        numberedMap.put('\u01CE', "a3");
        numberedMap.put('\u00E0', "a4");
        numberedMap.put('e', "e0");
        numberedMap.put('\u0113', "e1");
        numberedMap.put('\u00E9', "e2");
        numberedMap.put('\u011B', "e3");
        numberedMap.put('\u00E8', "e4");
        numberedMap.put('i', "i0");
        numberedMap.put('\u012B', "i1");
        numberedMap.put('\u00ED', "i2");
        numberedMap.put('\u01D0', "i3");
        numberedMap.put('\u00EC', "i4");
        numberedMap.put('o', "o0");
        numberedMap.put('\u014D', "o1");
        numberedMap.put('\u00F3', "o2");
        numberedMap.put('\u01D2', "o3");
        numberedMap.put('\u00F2', "o4");
        numberedMap.put('u', "u0");
        numberedMap.put('\u016B', "u1");
        numberedMap.put('\u00FA', "u2");
        numberedMap.put('\u01D4', "u3");
        numberedMap.put('\u00F9', "u4");
        numberedMap.put('\u00FC', "\u00FC0");
        numberedMap.put('\u01D6', "\u00FC1");
        numberedMap.put('\u01D8', "\u00FC2");
        numberedMap.put('\u01DA', "\u00FC3");
        numberedMap.put('\u01DC', "\u00FC4");
        numberedMap.put('A', "A0");
        numberedMap.put('\u0100', "A1");
        numberedMap.put('\u00C1', "A2");
        numberedMap.put('\u01CD', "A3");
        numberedMap.put('\u00C0', "A4");
        numberedMap.put('E', "E0");
        numberedMap.put('\u0112', "E1");
        numberedMap.put('\u00C9', "E2");
        numberedMap.put('\u011A', "E3");
        numberedMap.put('\u00C8', "E4");
        numberedMap.put('I', "I0");
        numberedMap.put('\u012A', "I1");
        numberedMap.put('\u00CD', "I2");
        numberedMap.put('\u01CF', "I3");
        numberedMap.put('\u00CC', "I4");
        numberedMap.put('O', "O0");
        numberedMap.put('\u014C', "O1");
        numberedMap.put('\u00D3', "O2");
        numberedMap.put('\u01D1', "O3");
        numberedMap.put('\u00D2', "O4");
        numberedMap.put('U', "U0");
        numberedMap.put('\u016A', "U1");
        numberedMap.put('\u00DA', "U2");
        numberedMap.put('\u01D3', "U3");
        numberedMap.put('\u00D9', "U4");
        numberedMap.put('\u00DC', "\u00DC0");
        numberedMap.put('\u01D5', "\u00DC1");
        numberedMap.put('\u01D7', "\u00DC2");
        numberedMap.put('\u01D9', "\u00DC3");
        numberedMap.put('\u01DB', "\u00DC4");
    }

    static DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);

    /**
     * Words whose level is UNKNOWN are skipped. start tracks where the next word or separator begins in the
     * builder, and 3 is the length of " & ". For ["A","B"] the text is "A & B" with colour spans
     * [0,1) and [4,5); exclusive spans do not grow over text inserted at their edges.
     */
    public static CharSequence colorizeWords(final Context ctx, final String[] words) {
        SpannableStringBuilder b = new SpannableStringBuilder();
        int start = 0;
        for (int i=0; i<words.length; i++) {
            final String word = words[i];
            final CoreWord.Level level = CoreWord.Level.parse(word);
            if (level==CoreWord.Level.UNKNOWN) continue;
            final int color = level.getColor(ctx);
            // The separator goes only before the second and later kept words, so skipped UNKNOWN
            // words leave no stray " & ".
            if (b.length()>0) {
                b.append(" & ");
                start = start+3;
            }
            final int nextStart = start + word.length();
            // append returns the same builder b, so setSpan marks exactly the word just appended,
            // from start to start plus its length.
            b.append(word).setSpan(new ForegroundColorSpan(color), start, nextStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            start = nextStart;
        }
        return b;
    }

    /**
     * The delimiter goes only between items: ["a","b","c"] with ", " gives "a, b, c", a single
     * item gets no delimiter, and an empty collection gives "".
     */
    public static String join(final Collection<String> s, final String delimiter) {
        final StringBuilder builder = new StringBuilder();
        boolean isFirst = true;
        for (String next : s) {
            if (isFirst) isFirst = false;
            else builder.append(delimiter);
            builder.append(next);
        }
        return builder.toString();
    }

    /**
     * The array is passed to join as a list view, so items are joined in array order.
     */
    public static String joinArray(final String[] pieces, final String delimiter) {
        return join(Arrays.asList(pieces), delimiter);
    }

    /**
     * The digit follows each vowel, not the syllable: "Mǎ" becomes "ma3" and "hǎo" becomes
     * "ha3o0". Mapped vowels keep their case ("Ā" gives "A1"), other ASCII letters are lowercased,
     * and every other char, including non-ASCII letters outside the map, is copied unchanged.
     */
    public static String toNumbered(String input) {
        StringBuilder builder = new StringBuilder(input.length());
        for (int i=0; i<input.length(); i++) {
            final char c = input.charAt(i);
            final String match = numberedMap.get(c);
            if (match!=null) builder.append(match);
            else if (Character.isLetter(c) && c<128) builder.append(Character.toLowerCase(c));
            else builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Chars outside tonelessMap, such as plain letters and spaces, are copied as they are, so "nǚ"
     * becomes "nü" and "Lǜ" becomes "Lü".
     */
    public static String toToneless(String input) {
        StringBuilder builder = new StringBuilder(input.length());
        for (int i=0; i<input.length(); i++) {
            final char c = input.charAt(i);
            final Character match = tonelessMap.get(c);
            builder.append(match!=null ? match : c);
        }
        return builder.toString();
    }

}
