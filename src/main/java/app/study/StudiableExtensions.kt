/*
 * Safe casts of a Studiable to its collection or list-document form, null on mismatch.
 */
package app.study

import org.pridara.duchinese.models.json.CRCollection
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.Studiable

fun Studiable.asCollection(): CRCollection? = this as? CRCollection

fun Studiable.asListDocument(): ListDocument? = this as? ListDocument
