/*
 * Lets LazyValue and NullableLazyValue back Kotlin `by` properties, where every read of the
 * property calls invoke().
 */
package app.lock

import kotlin.reflect.KProperty

operator fun <T> LazyValue<out T>.getValue(thisRef: Any?, property: KProperty<*>): T = invoke()

operator fun <T> NullableLazyValue<out T>.getValue(thisRef: Any?, property: KProperty<*>): T = invoke()
