/*
 * Composable body that shows the "Debug Menu" title, stored as lambda1 with no scope. invoke only
 * forwards to content. content returns early when composition may skip. Otherwise it makes the one
 * label call and wraps it in trace events while tracing is on.
 */
package app.debugmenu

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import X.S2_2

internal object DebugMenuTitleLambda : Function2<Composer, Int, Unit> {
    fun content(composer: Composer, changed: Int) {
        // Nothing changed since the last composition: keep the previous output
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            // Same key as lambda1 in DebugMenuSingletons.
            traceEventStart(1100783454, changed, -1, "org.pridara.duchinese.ui.views.debug.ComposableSingletons\$DebugMenuKt.lambda-1.<anonymous> (DebugMenu.kt:69)")
        }
        S2_2.l("Debug Menu", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    /**
     * The Function2 interface calls this entry point.
     */
    override fun invoke(composer: Composer, changed: Int) {
        content(composer, changed)
    }
}
