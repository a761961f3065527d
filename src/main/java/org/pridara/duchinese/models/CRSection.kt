package org.pridara.duchinese.models

import org.pridara.duchinese.models.json.Studiable

/**
 * A named run of documents that an opened item came from (a Read-tab section, Continue Studying).
 */
class CRSection(
    val name: String?,
    val items: ArrayList<out Studiable?>?
)
