/*
 * Exposes one fixed qualified name through a static getter; the static initializer builds it once
 * when the class loads.
 */
package app.platform.mapping;

import names.QualifiedName;

public final class PlatformDependentIds {
    private static final QualifiedName PLATFORM_DEPENDENT_CLASS_ID;

    public static final QualifiedName getPlatformDependentClassId() {
        return PLATFORM_DEPENDENT_CLASS_ID;
    }

    static {
        PLATFORM_DEPENDENT_CLASS_ID = new QualifiedName("kotlin.internal.PlatformDependent");
    }
}
