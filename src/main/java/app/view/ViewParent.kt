package app.view

import android.view.View
import android.view.ViewParent
import org.pridara.duchinese.R

/**
 * Returns the view's parent, or the parent kept in the view's tag when the view has none.
 */
fun View.findViewParent(): ViewParent? {
  // A tag that is not a ViewParent gives null rather than throwing.
  return parent ?: getTag(R.id.parent_tag_key) as? ViewParent
}
