/*
 * kotlinx-serializable grammar reference with a required slug and title.
 */
package org.pridara.duchinese.models.json

import kotlinx.serialization.Serializable

@Serializable
data class GrammarItem(val slug: String,
                       val title: String)
