/*
 * Maps a JavaClass to a ClassDescriptor. Named source classes come from the resolver cache. Nested
 * classes are found recursively through the inner-classes scope of their outer class. Other
 * classes are looked up in the first package fragment of their parent package.
 */
package app.resolve

import cache.JavaResolverCache
import context.PackageFragmentProvider
import descriptors.ClassDescriptor
import lookup.NoLookupLocation
import structure.JavaClass
import structure.SourceKind

class ClassResolver(
    val packageFragmentProvider: PackageFragmentProvider,
    private val javaResolverCache: JavaResolverCache
) {
    fun resolveClass(javaClass: JavaClass): ClassDescriptor? {
        val fqName = javaClass.fqName
        // This check runs before the outer-class branch, so a named nested source class is served
        // from the cache.
        if (fqName != null && javaClass.sourceKind == SourceKind.SOURCE) return javaResolverCache.get(fqName)

        // Nested classes are looked up in the inner-classes scope of their resolved outer class
        val outerClass = javaClass.outerClass
        if (outerClass != null) {
            val owner = resolveClass(outerClass) ?: return null
            val classifier = owner.unsubstitutedInnerClassesScope.getContributedClassifier(
                javaClass.name,
                NoLookupLocation.FROM_JAVA_LOADER
            )
            return classifier as? ClassDescriptor
        }

        if (fqName == null) return null

        val packageFragments = packageFragmentProvider.getPackageFragments(fqName.parent())
        // Only the first fragment is searched, and an empty list yields null.
        val fragment = packageFragments.firstOrNull() ?: return null

        return fragment.findClassByJavaClass(javaClass)
    }
}
