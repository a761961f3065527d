/*
 * Needs P9.e_2.x to pass and k(...).g() in safeClassNames; null fails.
 */
package builtins

public fun BuiltInClassNames.isSafeBuiltIn(classDescriptor: m9.e_2): Boolean = P9.e_2.x(classDescriptor) &&
    T9.c_2.k(classDescriptor)?.g() in safeClassNames
