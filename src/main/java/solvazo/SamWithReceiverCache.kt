/*
 * Pairs a list of resolvers with a cache, created by the storage manager, that maps class
 * descriptors to simple types.
 */
package solvazo

import descriptors.ClassDescriptor
import storage.MemoizedFunction
import storage.StorageManager
import types.SimpleType

class SamWithReceiverCache(
    storageManager: StorageManager,
    private val samWithReceiverResolvers: Iterable<Any>
) : SolvaZoResolver {
    /**
     * Results are keyed by ClassDescriptor, and the storage manager controls how long they are
     * kept.
     */
    private val resolverCache: MemoizedFunction<ClassDescriptor, SimpleType> =
        storageManager.createMemoizedFunction()
}
