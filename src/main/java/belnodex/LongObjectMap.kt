/*
 * Builds long-keyed maps: emptyLongObjectMap returns one shared zero-capacity map cast to any
 * value type, while each other function creates a new map, optionally holding one entry.
 */
package belnodex

private val EmptyObjectMap = MutableLongObjectMap<Any?>(0)

fun <V> emptyLongObjectMap(): LongObjectMap<V> {
    @Suppress("UNCHECKED_CAST")
    return EmptyObjectMap as LongObjectMap<V>
}

fun <V> longObjectMapOf(key1: Long, value1: V): LongObjectMap<V> =
    MutableLongObjectMap<V>().also { it.put(key1, value1) }

fun <V> mutableLongObjectMap(): MutableLongObjectMap<V> = MutableLongObjectMap()

fun <V> mutableLongObjectMapOf(key1: Long, value1: V): MutableLongObjectMap<V> =
    MutableLongObjectMap<V>().also { it.put(key1, value1) }
