/*
 * Gives each key class a stable integer id that is drawn from a shared counter. How ids are stored
 * and looked up is left to the subclass's assignId, which receives the id map, the class and a
 * generator. keyFor pairs the class with its id in a HighlightRenderer.
 */
package app.typeid

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.reflect.KClass

abstract class TypeIdRegistry<K : Any, V> {
    private val idPerType = ConcurrentHashMap<KClass<out K>, Int>()
    private val nextId = AtomicInteger(0)

    fun <T : V, KK : K> keyFor(key: KClass<KK>) : HighlightRenderer<K, V, T> {
        return HighlightRenderer<K, V, T>(key, idFor(key))
    }

    fun <T : K> idFor(key: KClass<T>) : Int {
        // The generator ignores its argument and returns the next counter value, starting at 0.
        return assignId(idPerType, key, { nextId.getAndIncrement() })
    }

    abstract fun <T : K> assignId(
        idAssignments: ConcurrentHashMap<KClass<out K>,Int>,
        key: KClass<T>,
        constructor: (KClass<out K>) -> Int)
            : Int

    protected fun allIds(): Collection<Int> {
        return idPerType.values
    }
}
