/*
 * Wraps a class descriptor as a type reference whose type is the descriptor's default type,
 * recomputed on each read.
 */
package app.context

import app.types.SimpleType
import app.descriptors.ClassDescriptor

open class ClassTypeRef(
    final override val classDescriptor: ClassDescriptor,
    original: ClassTypeRef?,
) : ClassDescriptorHolder, TypeRef {

    // Falls back to this instance when no original is given.
    private val original: ClassTypeRef = original ?: this
    private val descriptor = classDescriptor

    override val type: SimpleType
        get() = classDescriptor.defaultType

    /**
     * Equality and hashCode both depend only on classDescriptor and ignore original, so two
     * wrappers of the same descriptor are equal whatever their origin.
     */
    override fun equals(other: Any?): Boolean = classDescriptor == (other as? ClassTypeRef)?.classDescriptor

    override fun hashCode(): Int = classDescriptor.hashCode()

    override fun toString(): String = "Class{$type}"
}
