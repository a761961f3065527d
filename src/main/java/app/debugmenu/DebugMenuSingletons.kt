/*
 * Creates and keeps one composable lambda instance for each debug menu piece, pairing a numeric
 * key with the object that draws it. Each key matches the key that object passes to
 * traceEventStart.
 */
package app.debugmenu

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * composableLambdaInstance returns a ComposableLambda, and casting it to a generic function type
 * gives unchecked-cast warnings.
 */
@Suppress("UNCHECKED_CAST")
internal object DebugMenuSingletons {
    val lambda1: Function2<Composer, Int, Unit> = composableLambdaInstance(1100783454, false, DebugMenuTitleLambda) as Function2<Composer, Int, Unit>

    val lambda2: Function2<Composer, Int, Unit> = composableLambdaInstance(-489644420, false, DebugMenuBackLambda) as Function2<Composer, Int, Unit>

    val lambda3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(-709889829, false, DebugMenuApplyLambda) as Function3<RowScope, Composer, Int, Unit>

    val lambda4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(722371652, false, DebugMenuResetLambda) as Function3<RowScope, Composer, Int, Unit>
}
