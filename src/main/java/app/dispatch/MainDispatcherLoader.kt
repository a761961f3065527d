/*
 * Builds the main-thread coroutine dispatcher from a Handler on the main Looper, preferring an
 * asynchronous Handler. Main is null when any step throws, because tryCatch swallows every
 * Throwable.
 */
package app.dispatch

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

internal object MainDispatcherLoader {
    val Main = tryCatch { loadMainDispatcher(Looper.getMainLooper(), true).createDispatcher() }

    fun loadMainDispatcher(mainLooper: Looper, async: Boolean): Handler =
            if (async) {
                // From API 28 on, the static Handler.createAsync is called through reflection.
                if (Build.VERSION.SDK_INT >= 28) {
                    val createAsync = Handler::class.java.getDeclaredMethod(
                            "createAsync",
                            Looper::class.java
                    )
                    createAsync.invoke(null, mainLooper) as Handler
                } else {
                    try {
                        // Below API 28, a three-argument constructor taking a Looper, a callback
                        // and an async flag is tried with the flag set to true.
                        val constructor = Handler::class.java.getDeclaredConstructor(
                                Looper::class.java,
                                Handler.Callback::class.java,
                                Boolean::class.javaPrimitiveType
                        )
                        constructor.newInstance(mainLooper, null, true)
                    } catch (e: NoSuchMethodException) {
                        // Hidden constructor absent. Fall back to non-async constructor.
                        Handler(mainLooper)
                    }

                }
            } else {
                Handler(mainLooper)
            }

    @Volatile
    private var choreographer: Choreographer? = null

    /**
     * Passes the optional name straight to HandlerDispatcher together with this Handler.
     */
    fun Handler.createDispatcher(name: String? = null): MainDispatcher {
        return HandlerDispatcher(
            this, name
        )
    }

    private inline fun <R> tryCatch(block: () -> R?) = try {
        block()
    } catch (e: Throwable) {
        null
    }
}
