/*
 * Gives any Studiable as a collection, or null when it is another type.
 */
@file:JvmName("CRCollectionKt")

package org.pridara.duchinese.models.json

val Studiable.collection: CRCollection?
    get() = if (this is CRCollection) this else null
