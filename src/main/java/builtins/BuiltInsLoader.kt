/*
 * Defines how a module of type M_2 is created and finds one implementation at runtime through
 * java.util.ServiceLoader.
 */
package builtins

import app.lock.n_2
import m9.H_2
import m9.M_2
import app.platform.mapping.a_2
import app.platform.mapping.b_2
import app.platform.mapping.c_2
import java.util.ServiceLoader

public interface BuiltInsLoader {
    public fun createModule(
        javaClass: n_2,
        platformDependencies: H_2,
        architecture: Iterable<b_2>,
        filter: c_2,
        provider: a_2,
        isAdditionalBuiltInsFeatureSupported: Boolean,
    ): M_2

    public companion object {
        /**
         * Looked up on first access only; PUBLICATION mode may let racing threads each run the
         * lookup but keeps a single result. The first provider visible to this interface's class
         * loader wins, and finding none throws IllegalStateException.
         */
        public val instance: BuiltInsLoader by lazy(LazyThreadSafetyMode.PUBLICATION) {
            ServiceLoader
                .load(
                    BuiltInsLoader::class.java,
                    BuiltInsLoader::class.java.classLoader,
                ).firstOrNull()
                ?: throw IllegalStateException(
                    "No BuiltInsLoader implementation was found. Please ensure " +
                        "that the META-INF/services/ is not stripped from your application and" +
                        " that the Java virtual machine is not running under a security manager",
                )
        }
    }
}
