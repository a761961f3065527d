/*
 * Holds the title, subtitle, icon and tap-area views of a guide row. They are looked up once when
 * the holder is created, so each bind reuses them.
 */
package app.richtext

import org.pridara.duchinese.R
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class GuideItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val titleView : TextView = itemView.findViewById(R.id.title)

    val subtitleView : TextView = itemView.findViewById(R.id.subtitle)

    val imageView : ImageView = itemView.findViewById(R.id.icon)

    val clickTarget : View = itemView.findViewById(R.id.click_target)
}
