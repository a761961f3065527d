/*
 * Holds the value text, label text and color bar views of one level row, looked up once by id when
 * the holder is created, so binding a row does not search the view tree again.
 */
package app.chart

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.pridara.duchinese.R

internal class WordViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val valueView: TextView
    val labelView: TextView
    val colorBar: View

    init {
        valueView = itemView.findViewById(R.id.value)
        labelView = itemView.findViewById(R.id.label)
        colorBar = itemView.findViewById(R.id.color)
    }
}
