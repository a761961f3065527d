/*
 * Casts any Studiable to ListDocument, yielding null for any other Studiable kind.
 */
package org.pridara.duchinese.models.json

val Studiable.listDocument: ListDocument?
    get() = this as? ListDocument
