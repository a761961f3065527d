/*
 * Rewrites pinyin so each syllable's tone mark becomes a trailing digit. convert scans the input
 * once and splits syllables at spaces and apostrophes. Vowels are looked up in vowelMap for their
 * plain base and tone; chars before the first vowel collect as the initial and the rest as the
 * final. At each separator and at the end of the input, the tone digit is written only when both
 * parts match the initial and final patterns; otherwise the separator is kept as it is.
 */
package app.content2;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Converts pinyin from accented vowels to numbered.
 * */

public class ToneNumberConverter {

    private static final Pattern initialPattern = Pattern.compile("^([bpmfdtnlgkhjqxrzcswy]|[zcs]h)?$",Pattern.CASE_INSENSITIVE);

    private static final Pattern finalPattern = Pattern.compile("^[aiuveo]+(r|n|ng)?('r)?$", Pattern.CASE_INSENSITIVE);

    private static class VowelTone {
        char base;
        int tone;

        VowelTone(char b, int t) {
            this.base = b;
            this.tone = t;
        }
    }

    /**
     * Map of the vowels and tone.
     */
    private final Map<Character, VowelTone> vowelMap = createVowelMap();

    /**
     * Create the VowelMap.
     */
    private Map<Character, VowelTone> createVowelMap() {

        final Map<Character, VowelTone> map = new HashMap<Character, VowelTone>();

        for (char[] list : new char[][] {
                {'a','ā','á','ǎ','à','ɑ'},
                {'e','ē','é','ě','è'},
                {'i','ī','í','ǐ','ì'},
                {'o','ō','ó','ǒ','ò'},
                {'u','ū','ú','ǔ','ù'},
                {'v','ǖ','ǘ','ǚ','ǜ','ü'},

                {'A','Ā','Á','Ǎ','À'},
                {'E','Ē','É','Ě','È'},
                {'I','Ī','Í','Ǐ','Ì'},
                {'O','Ō','Ó','Ǒ','Ò'},
                {'U','Ū','Ú','Ǔ','Ù'},
                {'V','Ǖ','Ǘ','Ǚ','Ǜ','Ü'},
        }) {
            // A char's index in its row is its tone: entries 1 to 4 get tones 1 to 4, and the
            // plain base at index 0 gets 5. The extra sixth entries ɑ, ü and Ü also get 5, so they
            // count as neutral and are written as their base, with ü becoming v.
            final char base = list[0];
            for (int i=1; i<list.length; i++) {
                map.put(list[i], new VowelTone(base,i));
            }
            map.put(base, new VowelTone(base,5));
        }

        return map;

    }

    public String convert(String s) {

        StringBuilder sb = new StringBuilder(); // convert result
        StringBuilder initial = new StringBuilder(); // initial of the current syllable
        StringBuilder fina = new StringBuilder(); // final of the current syllable
        boolean expectingInitial = true;
        int tone = 5; // neutral default

        for (int i=0; i<s.length(); i++) {

            char c = s.charAt(i);
            VowelTone vt = vowelMap.get(Character.valueOf(c));

            if (c!=' ' && c!='\'') {
                if (expectingInitial && vt!=null) {
                    expectingInitial = false;
                }

                if (expectingInitial) {
                    initial.append(c);
                } else {
                    fina.append(vt != null ? vt.base : c);
                }
            }

            // Only accented vowels change the tone, so the last accented vowel in a syllable wins.
            // Trace "nǐ hǎo": n goes to the initial, ǐ sets tone 3, and the space writes "ni3 ";
            // then hǎo ends with tone 3, giving "ni3 hao3".
            if (vt!=null) {
                sb.append(vt.base);
                if (vt.tone<5) tone = vt.tone;
                expectingInitial = false;
            } else if (c!=' ' && c!='\''){
                sb.append(c);
            }

            if (c==' ' || c=='\'') {
                // A matching syllable's separator is replaced by a space, even when it was an
                // apostrophe: "xī'ān" gives "xi1 an1", where the second syllable has an empty
                // initial, which the pattern allows.
                if (initialPattern.matcher(initial).matches() && finalPattern.matcher(fina).matches()) {
                    sb.append(tone);
                    sb.append(' ');
                } else {
                    sb.append(c);
                }
                initial.setLength(0);
                fina.setLength(0);
                tone = 5;
                expectingInitial = true;
            }
        }

        if (initialPattern.matcher(initial).matches() && finalPattern.matcher(fina).matches()) {
            sb.append(tone);
        }

        return sb.toString();
    }
}
