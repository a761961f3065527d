/*
 * Wraps a LinkedHashMap built in access order, so get and put on an existing key move it to the
 * end, and entries iterate from least to most recently used.
 */
package app.util

class LruCache<K: Any, V: Any>(initialCapacity: Int, loadFactor: Float) {

    private val map = LinkedHashMap<K, V>(initialCapacity, loadFactor, true)

    fun get(key: K): V? {
        return map[key]
    }

    val entries: MutableSet<MutableMap.MutableEntry<K, V>>
        get() = map.entries

    val isEmpty: Boolean get() = map.isEmpty()

    fun put(key: K, value: V ): V? {

        return map.put(key, value)
    }

    fun remove(key: K): V? {

        return map.remove(key)
    }
}
