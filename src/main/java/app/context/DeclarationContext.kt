/*
 * Holds a declaration descriptor and a type context, and passes the receiver type and optional
 * type reference to ContextBase. toString shows only the descriptor.
 */
package app.context

import app.types.KotlinType
import app.typecontext.TypeContext
import app.descriptors.DeclarationDescriptor

class DeclarationContext(
    val declarationDescriptor: DeclarationDescriptor,
    receiverType: KotlinType,
    override val typeContext: TypeContext?,
    typeRef: TypeRef?
) : ContextBase(receiverType, typeRef), TypeContextOwner {

    override fun toString(): String {
        return "Cxt { $declarationDescriptor }"
    }
}
