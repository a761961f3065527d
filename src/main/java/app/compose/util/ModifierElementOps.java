/*
 * Runs a predicate or a fold over a single modifier element.
 */
package app.compose.util;

import androidx.compose.ui.Modifier;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

public final class ModifierElementOps {
    /**
     * The result is cast to Boolean, so a non-Boolean result throws ClassCastException and null
     * fails on unboxing.
     */
    public static boolean testElement(Modifier.Element element, Function1 predicate) {
        return (Boolean) predicate.invoke(element);
    }

    public static boolean testElementAlt(Modifier.Element element, Function1 predicate) {
        return (Boolean) predicate.invoke(element);
    }

    /**
     * The accumulator is passed first, then the element.
     */
    public static Object foldElement(Modifier.Element element, Object initial, Function2 operation) {
        return operation.invoke(initial, element);
    }
}
