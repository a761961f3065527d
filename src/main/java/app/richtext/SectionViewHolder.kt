/*
 * Holds the title view of a section heading row, which GuideAdapter fills with the heading text.
 */
package app.richtext

import org.pridara.duchinese.R
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView : TextView = itemView.findViewById(R.id.title)
}
