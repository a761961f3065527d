/*
 * On API levels 26 and 27, passes coroutine exceptions to the platform's uncaught exception
 * pre-handler, which it looks up once through reflection on Thread and caches. On all other levels
 * handleException does nothing.
 */
package app.dispatch

import android.os.Build
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class AndroidExceptionHandler : CoroutineExceptionHandler, AbstractCoroutineContextElement(CoroutineExceptionHandler) {
    @Volatile
    private var _preHandler: Any? = this // uninitialized marker

    // findPrehandler
    private fun findPreHandler() : Method? {
        var preHandler = _preHandler
        if (preHandler !== this) return preHandler as Method?
        try {
            preHandler = Thread::class.java.getDeclaredMethod("getUncaughtExceptionPreHandler")
            // The method must be public and static because it is later invoked with a null
            // receiver.
            if (!Modifier.isPublic(preHandler.modifiers) ||
                !Modifier.isStatic(preHandler.modifiers)
            ) {
                preHandler = null
            }
        } catch (e : Throwable) {

            preHandler = null
        }
        _preHandler = preHandler
        // Threads racing past the marker each repeat the same reflective lookup before storing its
        // result.
        return preHandler as Method?
    }


    override fun handleException(context: CoroutineContext, exception: Throwable) {
        when (Build.VERSION.SDK_INT) {
            in 26..27 -> {
                val uncaughtExceptionPreHandler: Thread.UncaughtExceptionHandler? = findPreHandler()?.invoke(null) as? Thread.UncaughtExceptionHandler
                // Invoke the pre-handler directly on API 26 and 27
                uncaughtExceptionPreHandler?.uncaughtException(Thread.currentThread(), exception)
            }
        }
    }

}
