/*
 * Converts pinyin to zhuyin: each space-separated syllable is split into initial, final and tone,
 * the final is normalized, and the parts are looked up in the PinyinTables held here.
 * splitSyllable parses, using stripTones to read the tone from accented vowels, and formatZhuyin
 * applies zhuyin spelling rules before the lookup. convertToneMarks runs the same parsing but
 * keeps only a tone symbol per word. Unrecognized syllables give an empty string or tone 0 rather
 * than an error.
 */
package app.content2

import java.util.Locale

class PinyinConverter {
    /**
     * One map holds both initials and finals, so a key such as "i" or "u" is found wherever it
     * occurs; y and w map to the same values as i and u, and compound finals map to two symbols.
     */
    private val tables = PinyinTables(
        bopomofo = mapOf(
            "b" to "\u3105",
            "p" to "\u3106",
            "m" to "\u3107",
            "f" to "\u3108",
            "d" to "\u3109",
            "t" to "\u310a",
            "n" to "\u310b",
            "l" to "\u310c",
            "g" to "\u310d",
            "k" to "\u310e",
            "h" to "\u310f",
            "j" to "\u3110",
            "q" to "\u3111",
            "x" to "\u3112",
            "zh" to "\u3113",
            "ch" to "\u3114",
            "sh" to "\u3115",
            "r" to "\u3116",
            "z" to "\u3117",
            "c" to "\u3118",
            "s" to "\u3119",
            "y" to "\u3127",
            "w" to "\u3128",
            "a" to "\u311a",
            "o" to "\u311b",
            "e" to "\u311c",
            "i" to "\u3127",
            "u" to "\u3128",
            "v" to "\u3129",
            "ai" to "\u311e",
            "ei" to "\u311f",
            "ui" to "\u3128\u311f",
            "ao" to "\u3120",
            "ou" to "\u3121",
            "iu" to "\u3127\u3121",
            "an" to "\u3122",
            "en" to "\u3123",
            "in" to "\u3127\u3123",
            "ang" to "\u3124",
            "eng" to "\u3125",
            "ing" to "\u3127\u3125",
            "ong" to "\u3128\u3125",
            "ie" to "\u3127\u311d",
            "er" to "\u3126",
            "ue" to "\u3129\u311d",
            "ve" to "\u3129\u311d",
            "un" to "\u3128\u3123",
            "vn" to "\u3129\u3123",
            "ia" to "\u3127\u311a",
            "ua" to "\u3128\u311a",
            "uan" to "\u3128\u3122",
            "van" to "\u3129\u3122",
            "uai" to "\u3128\u311e",
            "uo" to "\u3128\u311b",
            "iong" to "\u3129\u3125",
            "iang" to "\u3127\u3124",
            "uang" to "\u3128\u3124",
            "ian" to "\u3127\u3122",
            "iao" to "\u3127\u3120"
        ),
        vowelGroups = listOf(
            listOf("a", "\u0101", "\u00e1", "\u01ce", "\u00e0"),
            listOf("o", "\u014d", "\u00f3", "\u01d2", "\u00f2"),
            listOf("e", "\u0113", "\u00e9", "\u011b", "\u00e8"),
            listOf("i", "\u012b", "\u00ed", "\u01d0", "\u00ec"),
            listOf("u", "\u016b", "\u00fa", "\u01d4", "\u00f9"),
            listOf("\u00fc", "\u01d6", "\u01d8", "\u01da", "\u01dc")
        ),
        toneMarks = listOf("\u02d9", "", "\u02ca", "\u02c7", "\u02cb"),
        zhuyinTones = listOf("\u02d9", "\u02c9", "\u02ca", "\u02c7", "\u02cb"),
        alphabet = "abcdefghijklmnopqrstuvwxyz"
    )

    /**
     * Splits on single spaces only, so two spaces in a row yield an empty word, which converts to
     * an empty string and leaves both spaces in the output.
     */
    fun convertSentence(sentence: String): String {
        return sentence.split(" ").map { convertSyllable(it) }.joinToString(" ")
    }

    fun convertSyllable(pinyin: String): String {
        val pinyinLower = pinyin.lowercase(Locale.ROOT)
        // ê is in no vowel group and is no key, so splitSyllable would reject it; it is matched
        // whole here and gets one fixed symbol with no tone mark.
        if (pinyinLower == "\u00ea") {
            return "\u311d"
        }
        val suffix: String
        // A syllable ending in r after either quote character is converted without that ending,
        // then a space and a fixed symbol are appended, e.g. huā'r gives the zhuyin of huā plus
        // that symbol.
        val isSpecial = pinyinLower.endsWith("\u2018r") || pinyinLower.endsWith("'r")
        val pinyinClean: String
        if (isSpecial) {
            pinyinClean = pinyinLower.removeSuffix("\u2018r").removeSuffix("'r")
            suffix = " \u3126"
        } else {
            pinyinClean = pinyinLower
            suffix = ""
        }
        // Example zhāng: splitSyllable yields ("zh", "ang", 1) and formatZhuyin joins the zh
        // value, the ang value and toneMarks[1]; an invalid syllable yields empty parts and so an
        // empty string.
        val zhuyin = formatZhuyin(splitSyllable(pinyinClean))
        return zhuyin + suffix
    }

    fun convertToneMarks(sentence: String): String {
        return sentence.split(" ").map {
            var word = it.lowercase(Locale.ROOT)
            var suffix = ""
            if (word.endsWith("\u2018r") || word.endsWith("'r")) {
                word = word.removeSuffix("\u2018r").removeSuffix("'r")
                // The space and fixed character stand where convertSyllable appends its suffix, so
                // for the same sentence both outputs have the same number of space-separated
                // parts.
                suffix = " \u200b"
            }
            // Only the tone is used; a word that fails to parse or has no marked vowel gives tone
            // 0 and so zhuyinTones[0].
            val tone = splitSyllable(word).third
            tables.zhuyinTones[tone] + suffix
        }.joinToString(" ")
    }

    // Splits a syllable into initial, final and tone number; all empty when the syllable is not valid.
    private fun splitSyllable(pinyin: String): Triple<String, String, Int> {
        val chars = splitChars(pinyin)
        var consonant = ""
        var vowel = ""
        // Letters that are consonants are skipped; the first character that is a vowel or outside
        // the ASCII alphabet, such as a tone-marked vowel, ends the initial, so "xué" splits into
        // "x" and "ué". With no such character both parts stay empty and the syllable is rejected
        // below.
        for (index in chars.indices) {
            val char = chars[index]
            if (isConsonant(char)) {
                continue
            }
            consonant = pinyin.substring(0, index)
            vowel = pinyin.substring(index)
            break
        }
        val empty = Triple("", "", 0)
        // The initial must be a key of the map, so a cluster such as "bl" fails here.
        if ((consonant.isNotEmpty()) && !tables.bopomofo.keys.contains(consonant)) {
            return empty
        }
        // The tone is read from the final; an unmarked final gives tone 0.
        val (vowelPlain, tone) = stripTones(vowel)
        vowel = vowelPlain
        if (vowel.isEmpty()) {
            return empty
        }
        if ((consonant.isNotEmpty())) {
            val char = vowel.firstOrNull()?.toString()
            // After j, q, x and y a written u stands for ü, so "xue" gets the final "ve" and "yu"
            // the final "v", the spellings the map uses.
            if ((char == "u") && (listOf("j", "q", "x", "y").contains(consonant.lastOrNull()?.toString()))) {
                vowel = "v" + vowel.substring(1)
            }
        }
        // The whole final must be a key; for lǜ, stripTones already returns "v", which passes.
        if (tables.bopomofo.keys.contains(vowel)) {
            return Triple(consonant, vowel, tone)
        }
        return empty
    }

    private fun formatZhuyin(value: Triple<String, String, Int>): String {
        var consonant = value.first
        var vowel = value.second
        val tone = value.third
        // An empty final means splitSyllable rejected the syllable.
        if (vowel.firstOrNull() == null) {
            return ""
        }
        if (vowel.firstOrNull()?.toString() == "u") {
            if (consonant.firstOrNull()?.toString() in listOf("j", "q", "x", "y")) {
                vowel = "v" + vowel.substring(1)
            }
        }
        // Zhuyin writes no final after these initials, and the spelling initials y/w are dropped
        if (vowel == "i") {
            // Example: "shi" keeps only the sh value, and "yi" keeps only the y value, which the
            // map shares with i.
            if (consonant in listOf("c", "ch", "sh", "zh", "r", "s", "y", "z")) {
                vowel = ""
            }
        } else if ((consonant == "w") && (vowel == "u")) {
            // "wu" drops the w, leaving only the u value.
            consonant = ""
        } else if (consonant == "y") {
            when (vowel) {
                "in", "ing", "ve", "vn", "v", "van" -> consonant = ""
                "e", "ong" -> {
                    // Without the y, "ye" and "yong" need the finals "ie" and "iong", so the i is
                    // put back before lookup.
                    vowel = "i" + vowel
                    consonant = ""
                }
            }
        }
        var consonantZhuyin = ""
        // splitSyllable passes only an empty initial or a key, so the else branch copies an empty
        // initial.
        if ((consonant.isNotEmpty()) && tables.bopomofo.keys.contains(consonant)) {
            consonantZhuyin = tables.bopomofo[consonant].toString()
        } else {
            consonantZhuyin = consonant
        }
        // A final emptied above is no key and adds nothing.
        val vowelZhuyin = tables.bopomofo[vowel] ?: vowel
        // stripTones gives a tone from 0 to 4, matching the five entries of toneMarks.
        val toneMark = tables.toneMarks[tone]
        return consonantZhuyin + vowelZhuyin + toneMark
    }

    // Replaces tone-marked vowels by plain ones and returns the first tone found.
    private fun stripTones(s: String): Pair<String, Int> {
        // Works per UTF-16 char; a precomposed tone-marked vowel is one char and can match a group
        // entry.
        val baseChars = splitChars(s)
        var tone = 0
        // Each char is compared with the marked forms at indices 1 to 4 of every group; a match is
        // replaced by index 0 and its index becomes the tone, so "ǎo" gives ("ao", 3).
        val result = baseChars.fold("") { accumulator, element ->
            var base = element
            for (group in tables.vowelGroups) {
                for (index in 1 until (group.size)) {
                    val char = group[index]
                    if (base == char) {
                        base = group[0]
                        // Only the first marked vowel sets the tone; later marks are still
                        // stripped but their tone is ignored.
                        if (tone <= 0) {
                            tone = index
                        }
                    }
                }
            }
            var result = accumulator
            // The ü group's unmarked form is ü, so plain and toned ü both become "v", the spelling
            // the map uses.
            result += if (base == "\u00fc") {
                "v"
            } else {
                base
            }
            result
        }
        return Pair(result, tone)
    }

    private fun isConsonant(c: String): Boolean {
        // Only single lowercase ASCII letters other than the vowels pass; digits, punctuation and
        // accented letters are not consonants.
        return tables.alphabet.contains(c.lowercase(Locale.ROOT)) && !isVowel(c)
    }

    private fun isVowel(c: String): Boolean {
        // v counts as a vowel because ü is spelled v throughout.
        return listOf("a", "e", "i", "o", "u", "v").contains(c.lowercase(Locale.ROOT))
    }

    private fun splitChars(str: String): List<String> {
        return str.toCharArray().map { it.toString() }
    }
}

/**
 * The lookup tables of PinyinConverter: initials and finals to zhuyin, each vowel with its four
 * tone-marked forms (index 0 unmarked), the tone marks written after a syllable (index = tone),
 * and the letters that may spell pinyin.
 */
class PinyinTables(
    val bopomofo: Map<String, String>,
    val vowelGroups: List<List<String>>,
    val toneMarks: List<String>,
    val zhuyinTones: List<String>,
    val alphabet: String,
)
