/*
 * Uppercases with English locale rules, independent of the JVM default locale.
 */
package trie

import java.util.Locale

internal fun String.safeUpperCase(): String = uppercase(Locale.ENGLISH)
