/*
 * Holds zero-size long storage that empty collections share, such as ScatterLongSet's default
 * elements.
 */
package belnodex

private val EmptySet = MutableLongSet(0)

internal val emptyArray = LongArray(0)
