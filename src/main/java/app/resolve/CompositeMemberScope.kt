/*
 * Combines several MemberScope instances into one by forwarding each call, within the same
 * ResolverContext, to every inner scope in list order. The collect methods let each inner scope
 * append to the caller's shared result. The name queries concatenate the per-scope lists.
 */
package app.resolve

import context.ResolverContext
import descriptors.CallableMemberDescriptor
import descriptors.ClassDescriptor
import descriptors.DeclarationDescriptor
import name.Name

class CompositeMemberScope(private val inner: List<MemberScope>) : MemberScope {

    override fun ResolverContext.collectDescriptors(
        thisDescriptor: ClassDescriptor,
        result: MutableList<DeclarationDescriptor>
    ) {
        // The with block brings s into scope so its context-receiver extension can be called; an
        // empty inner list leaves result untouched.
        for (s in inner) with(s) { collectDescriptors(thisDescriptor, result) }
    }

    override fun ResolverContext.getFunctionNames(thisDescriptor: ClassDescriptor): List<Name> =
        inner.flatMap { with(it) { getFunctionNames(thisDescriptor) } }

    override fun ResolverContext.getPropertyNames(thisDescriptor: ClassDescriptor): List<Name> =
        inner.flatMap { with(it) { getPropertyNames(thisDescriptor) } }

    override fun ResolverContext.getClassifierNames(thisDescriptor: ClassDescriptor): List<Name> =
        inner.flatMap { with(it) { getClassifierNames(thisDescriptor) } }

    override fun ResolverContext.collectFunctions(
        thisDescriptor: ClassDescriptor,
        name: Name,
        result: MutableCollection<CallableMemberDescriptor>
    ) {
        // Results from earlier inner scopes are appended to result before those of later ones.
        for (s in inner) with(s) { collectFunctions(thisDescriptor, name, result) }
    }

    override fun ResolverContext.collectProperties(
        thisDescriptor: ClassDescriptor,
        name: Name,
        result: MutableCollection<CallableMemberDescriptor>
    ) {
        for (s in inner) with(s) { collectProperties(thisDescriptor, name, result) }
    }

    override fun ResolverContext.collectClassifiers(
        thisDescriptor: ClassDescriptor,
        name: Name,
        result: MutableList<ClassDescriptor>
    ) {
        for (s in inner) with(s) { collectClassifiers(thisDescriptor, name, result) }
    }
}
