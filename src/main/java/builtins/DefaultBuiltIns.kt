/*
 * BuiltIns built from f_2("DefaultBuiltIns") with one shared instance; initialize(false) runs at
 * construction only when safeParameterTypeNames is true, the default.
 */
package builtins

import app.lock.f_2

public class DefaultBuiltIns(
    safeParameterTypeNames: Boolean = true,
) : BuiltIns(
        f_2("DefaultBuiltIns"),
    )
{
    public companion object  {
        public val instance: DefaultBuiltIns = DefaultBuiltIns()
    }

    init {
        if (safeParameterTypeNames) {
            initialize(false)
        }
    }
}
