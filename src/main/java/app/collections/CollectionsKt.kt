/*
 * Merges collections without duplicates and drops null or Scope.Empty entries from a Scope list.
 */
package app.collections

import lists.SmallList

import scopes.Scope

fun <T : Any> Collection<T>?.plusNullable(collection: Collection<T>): Collection<T>? =
    when {
        collection.isEmpty() -> this
        this == null -> collection
        // When the receiver is already a LinkedHashSet it is changed in place and returned; any
        // other collection is copied into a new set first.
        this is LinkedHashSet -> this.apply { this.addAll(collection) }
        else -> LinkedHashSet(this).apply { this.addAll(collection) }
    }

fun filterNonNullScopes(scopes: Iterable<Scope?>): SmallList<Scope> {
    val set = SmallList<Scope>()
    // Empty is matched by identity, so an equal but separate instance is kept.
    scopes.forEach { if (it != null && it !== Scope.Empty) set.add(it) }
    return set
}
