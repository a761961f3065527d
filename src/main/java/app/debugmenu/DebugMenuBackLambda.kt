/*
 * Composable body for the "Back" element, stored as lambda2 and taking no scope. content returns
 * early when composition may skip. Otherwise it passes the "Back" string to g1_2.d and wraps that
 * call in trace events while tracing is on.
 */
package app.debugmenu

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import X.g1_2

internal object DebugMenuBackLambda : Function2<Composer, Int, Unit> {
    fun content(composer: Composer, changed: Int) {
        // Nothing changed since the last composition: keep the previous output
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            // Same key as lambda2 in DebugMenuSingletons.
            traceEventStart(-489644420, changed, -1, "org.pridara.duchinese.ui.views.debug.ComposableSingletons\$DebugMenuKt.lambda-2.<anonymous> (DebugMenu.kt:72)")
        }
        g1_2.d(Z.a_2.a(Y.a_2.a), "Back", null, 0L, composer, 48, 12)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    /**
     * The Function2 interface calls this entry point, which only forwards.
     */
    override fun invoke(composer: Composer, changed: Int) {
        content(composer, changed)
    }
}
