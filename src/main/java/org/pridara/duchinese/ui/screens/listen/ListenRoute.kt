/*
 * Serializable route whose only payload is one ItemModel, encoded along with it.
 */
package org.pridara.duchinese.ui.screens.listen

import kotlinx.serialization.Serializable
import org.pridara.duchinese.models.ItemModel

@Serializable
data class ListenRoute(
  val itemModel: ItemModel,
)
