/*
 * Composable body that shows the "Apply Changes" label, stored in DebugMenuSingletons as lambda3,
 * which gets a RowScope. invoke only forwards to content. content returns early when composition
 * may skip. Otherwise it makes the one label call and wraps it in trace events while tracing is
 * on.
 */
package app.debugmenu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import X.S2_2

internal object DebugMenuApplyLambda : Function3<RowScope, Composer, Int, Unit> {
    fun content(buttonScope: RowScope, composer: Composer, changed: Int) {
        // Nothing changed since the last composition: keep the previous output
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            // This key equals the one DebugMenuSingletons passes to composableLambdaInstance for
            // this body.
            traceEventStart(-709889829, changed, -1, "org.pridara.duchinese.ui.views.debug.ComposableSingletons\$DebugMenuKt.lambda-3.<anonymous> (DebugMenu.kt:147)")
        }
        // The RowScope is not used; only the label and the composer reach this call.
        S2_2.l("Apply Changes", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    /**
     * The Function3 interface calls this entry point.
     */
    override fun invoke(buttonScope: RowScope, composer: Composer, changed: Int) {
        content(buttonScope, composer, changed)
    }
}
