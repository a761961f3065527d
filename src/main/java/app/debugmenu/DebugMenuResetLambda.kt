/*
 * Composable body that shows the "Reset YY Grammar Home Intro Shown" label, stored in
 * DebugMenuSingletons as lambda4, which gets a RowScope. invoke only forwards to content. content
 * returns early when composition may skip. Otherwise it makes the one label call and wraps it in
 * trace events while tracing is on.
 */
package app.debugmenu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import X.S2_2

internal object DebugMenuResetLambda : Function3<RowScope, Composer, Int, Unit> {
    fun content(buttonScope: RowScope, composer: Composer, changed: Int) {
        // Nothing changed since the last composition: keep the previous output
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            // Same key as lambda4 in DebugMenuSingletons.
            traceEventStart(722371652, changed, -1, "org.pridara.duchinese.ui.views.debug.ComposableSingletons\$DebugMenuKt.lambda-4.<anonymous> (DebugMenu.kt:169)")
        }
        // The RowScope is not used here.
        S2_2.l("Reset YY Grammar Home Intro Shown", null, 0L, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 6, 0, 131070)
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }

    override fun invoke(buttonScope: RowScope, composer: Composer, changed: Int) {
        content(buttonScope, composer, changed)
    }
}
