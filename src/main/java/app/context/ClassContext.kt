/*
 * Holds a class descriptor together with a type context, and passes the receiver type and optional
 * type reference to ContextBase. toString prints the inherited type before the descriptor.
 */
package app.context

import app.types.KotlinType
import app.typecontext.TypeContext
import app.descriptors.ClassDescriptor

class ClassContext(
    private val classDescriptor: ClassDescriptor,
    receiverType: KotlinType,
    override val typeContext: TypeContext?,
    typeRef: TypeRef?
) : ContextBase(receiverType, typeRef), TypeContextOwner {

    override fun toString(): String {
        return "$type: Ctx { $classDescriptor }"
    }
}
