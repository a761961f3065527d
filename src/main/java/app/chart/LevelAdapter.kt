/*
 * Shows one row per level in a RecyclerView, with the level title, its count and a color bar. The
 * list is sorted once at construction: ascending by level when ReleaseFlags.isStable() is true,
 * descending otherwise, and sortedWith returns a new list so the caller's list is not reordered.
 * Each row is a WordViewHolder inflated from item_acquired_characters, and rows whose count is
 * zero or below show a dash and muted colors.
 */
package app.chart

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.resources.ReleaseFlags
import androidx.core.content.ContextCompat
import org.pridara.duchinese.R

internal class LevelAdapter(private val context: Context?, values: List<LevelCount>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val items: List<LevelCount>

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val levelCount = items[position]
        // The cast holds because onCreateViewHolder only ever creates WordViewHolder instances.
        val holder = holder as WordViewHolder
        holder.labelView.text = levelCount.level.title
        holder.valueView.text = when {
            // For example, a count of 12 shows "12", while a count of 0 or -1 shows "-".
            levelCount.count > 0 -> levelCount.count.toString()
            else -> "-"
        }
        // With a null context the texts are still set, but no colors are applied to the bar or the
        // texts.
        context?.let {
            holder.colorBar.setBackgroundColor(ContextCompat.getColor(it, levelCount.level.colorResId))
            holder.labelView.setTextColor(
                ContextCompat.getColor(
                    it,
                    when {
                        levelCount.count > 0 -> R.color.font_dark_primary
                        else -> R.color.font_dark_tertiary
                    }
                )
            )
            holder.valueView.setTextColor(
                ContextCompat.getColor(
                    it,
                    when {
                        levelCount.count > 0 -> R.color.font_dark_tertiary_six_characters
                        else -> R.color.font_dark_tertiary
                    }
                )
            )
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = WordViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_acquired_characters, parent, false))

    private class LevelAscendingComparator : Comparator<LevelCount> {
        // compareValues uses the natural order of CoreWord.Level; the descending comparator only
        // swaps the arguments.
        override fun compare(o1: LevelCount, o2: LevelCount): Int = compareValues(o1.level, o2.level)
    }

    private class LevelDescendingComparator : Comparator<LevelCount> {
        override fun compare(o1: LevelCount, o2: LevelCount): Int = compareValues(o2.level, o1.level)
    }

    init {
        val comparator: Comparator<LevelCount> = when {
            ReleaseFlags.isStable() -> LevelAscendingComparator()
            else -> LevelDescendingComparator()
        }
        items = values.sortedWith(comparator)
    }
}
