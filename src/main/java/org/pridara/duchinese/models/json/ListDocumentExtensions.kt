/*
 * Builds a blank ListDocument with empty strings first, "newbie", two false flags, mostly nulls,
 * and the current time as its Date.
 */
package org.pridara.duchinese.models.json

import java.util.Date

object ListDocumentExtensions {
    fun empty() = ListDocument(
        "", "", null, null, "newbie", null, false, false,
        null, null, null, null, null, null, null, null, null, Date(), null, null
    )
}
