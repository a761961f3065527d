package app.content2

import java.util.Locale
import java.util.regex.Pattern

/**
 * Converts each word to lowercase, except for roman numerals
 */
fun String.lowerCaseWordsExceptRoman(): String {
    // Splitting on single spaces keeps runs of spaces, since the empty parts are joined back
    // unchanged.
    return this.split(" ").joinToString(" ") { lowerCaseUnlessRoman(it) }
}

private fun lowerCaseUnlessRoman(word: String): CharSequence {
    // Only words made entirely of uppercase I, V, X, L, C, D, M are kept as they are. "MIX" stays
    // unchanged, while "Mix" becomes "mix".
    val romanRegex = Regex("[IVXLCDM]+")

    return if (word.matches(romanRegex)) {
        word
    } else {
        word.lowercase(Locale.getDefault())
    }
}

fun String.capitalized(): String {
    return if (this.isNotEmpty()) {
        buildString {
            val char0 = this@capitalized[0]
            // Only a lowercase first character is titlecased. The rest of the string is left
            // untouched.
            append(if (char0.isLowerCase()) char0.titlecase(Locale.getDefault()) else char0.toString())
            append(this@capitalized.substring(1))
        }
    } else {
        this
    }
}

/**
 * Helper function to capitalize first letter of each word in sentence
 */
fun String.eachCapitalized(): String {
    return this.split(" ").joinToString(" ") { capitalizeWord(it) }
}

private fun capitalizeWord(word: String): CharSequence {
    return word.capitalized()
}

/**
 *  Returns true if the string contains a character
 *  in the range U+4E00 to U+9FFF
 */
fun String.containsChinese(): Boolean {
    // Covers only the CJK Unified Ideographs block. Extension blocks and CJK punctuation do not
    // count.
    val chineseRegex = Pattern.compile("[\\u4e00-\\u9FFF]")
    return chineseRegex.matcher(this).find()
}
