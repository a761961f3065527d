/*
 * Serializable route carrying an ItemModel and required document open settings; both Boolean flags
 * default to false, so callers may leave them out.
 */
package org.pridara.duchinese.ui.screens.marquee

import kotlinx.serialization.Serializable
import org.pridara.duchinese.models.ItemModel
import org.pridara.duchinese.models.SerializableDocumentOpenSettings

@Serializable
data class MarqueeRoute(
  val itemModel: ItemModel,
  val skipReplaceParent: Boolean = false,
  val openSettings: SerializableDocumentOpenSettings,
  val fromListen: Boolean = false,
)
