/*
 * Gathers every BuiltInType name plus the string, boolean and enum type names into one b_2 set,
 * which safeClassNames also returns.
 */
package builtins

import L9.b_2

public object BuiltInClassNames {
    public val classNames: Set<b_2> =
        (
            BuiltInType.TYPES.map(BuiltInNames::fqNameOf) +
                BuiltInNames.TypeNames.string.l() +
                BuiltInNames.TypeNames._boolean.l() +
                BuiltInNames.TypeNames._enum.l()
        ).mapTo(mutableSetOf(), b_2::m)

    public val safeClassNames: Set<b_2>
        get() = classNames
}
