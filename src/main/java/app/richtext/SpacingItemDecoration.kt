package app.richtext

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Top offsets are skipped for adapter position 0, so the first row sits flush with the list top.
 * Views without an adapter position (-1) also get no top offset.
 */
class SpacingItemDecoration : RecyclerView.ItemDecoration() {
    // Apply offsets based on ViewHolder type
    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
    ) {
        val viewHolder = parent.getChildViewHolder(view)
        val position = parent.getChildAdapterPosition(view)

        // Apply symmetric spacing for GuideItemViewHolder
        if (viewHolder is GuideItemViewHolder) {
            // Add 8dp top margin, but exclude first item
            if (position > 0) {
                outRect.top = 8.dpToPx(parent.context)
            }
            // Add 8dp bottom margin
            outRect.bottom = 8.dpToPx(parent.context)
        }

        // Apply asymmetric spacing for SectionViewHolder
        if (viewHolder is SectionViewHolder) {
            // Add 8dp bottom margin
            outRect.bottom = 8.dpToPx(parent.context)

            // Add 22dp top margin, but exclude first item
            if (position > 0) {
                // Sections get 22dp above, against 8dp for guide items. Both kinds get 8dp below.
                outRect.top = 22.dpToPx(parent.context)
            }
        }
    }
}
