/*
 * Lists a count for each level through a LevelAdapter and shows their total with a title.
 * onCreateView builds the RecyclerView and seeds it with a zero count for every CoreWord level.
 * Each later setItems call replaces the adapter and recomputes the total and its colours.
 */
package org.pridara.duchinese.ui.fragments.statistics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import app.chart.LevelAdapter
import app.chart.LevelCount
import org.pridara.duchinese.R
import org.pridara.duchinese.models.CoreWord

class WordStatisticsFragment : Fragment() {
  private lateinit var recyclerView: RecyclerView
  private lateinit var totalTitleText: TextView
  private lateinit var totalCountText: TextView

  private var items: List<LevelCount> = listOf()

  /**
   * Writes lateinit views, so it must follow onCreateView; each call installs a new adapter rather
   * than updating the old one.
   */
  fun setItems(value: List<LevelCount>) {
    items = value

    recyclerView.adapter = LevelAdapter(context, value)
    val totalCount = value.sumOf { it.count }
    // A total of 0, including from an empty list, shows "-" with both texts in the faint colour;
    // counts 3 and 4 show "7" in the tertiary colour.
    totalCountText.text = if (totalCount > 0) totalCount.toString() else "-"
    // Colours change only while a context is available; otherwise the text updates but keeps its
    // previous colours.
    context?.let {
      totalCountText.setTextColor(
        ContextCompat.getColor(
          it,
          if (totalCount > 0) R.color.tertiary else R.color.monochrome_faint
        )
      )
      totalTitleText.setTextColor(
        ContextCompat.getColor(
          it,
          if (totalCount > 0) R.color.secondary else R.color.monochrome_faint
        )
      )
    }
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_chart_level, container, false)
    recyclerView = view.findViewById(R.id.recyclerview)
    recyclerView.layoutManager = LinearLayoutManager(context)
    (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
    totalTitleText = view.findViewById(R.id.total_title)
    totalCountText = view.findViewById(R.id.total_count)

    // Seeds every level with count 0, so the list shows each level and the total shows "-" until
    // real items arrive.
    setItems(CoreWord.Level.getAllLevels().map { LevelCount(it, 0) })

    return view
  }

  companion object {
    @JvmStatic
    fun create(): WordStatisticsFragment {
      return WordStatisticsFragment()
    }
  }
}
