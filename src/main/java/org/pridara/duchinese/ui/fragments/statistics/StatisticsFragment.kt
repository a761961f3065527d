/*
 * Shows word, character and lesson counts as three tappable segments, with a chart area below
 * whose height and child fragment follow the current ChartMode. Segment taps and the toggle each
 * pick a new mode and pass it to applyState. applyState updates segment selection, chart height,
 * the child ReadStatisticsFragment, elevation and divider visibility. The mode and statistics sit
 * in fields that create sets before any view exists. onCreateView binds them, restores a saved
 * mode from the Bundle if one is there, and applies it. reset and setState write lateinit views,
 * so they need onCreateView to have run first.
 */
package org.pridara.duchinese.ui.fragments.statistics

import app.content2.Analytics
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ToggleButton
import androidx.fragment.app.Fragment
import app.chart.ChartMode
import app.chart.ChartMode.BASIC
import app.chart.ChartMode.EXPAND_CHARACTERS
import app.chart.ChartMode.EXPAND_LESSONS
import app.chart.ChartMode.EXPAND_WORDS
import app.chart.chartFragmentHeight
import app.chart.isExpand
import app.chart.logChartExpanded
import app.chart.setViewHeight
import app.chart.showsShadow
import org.pridara.duchinese.R
import org.pridara.duchinese.models.json.JsonReadStatistics

class StatisticsFragment : Fragment() {
  /**
   * Bundle key under which onSaveInstanceState stores the mode and onCreateView reads it back.
   */
  private val stateKey = "StatisticsViewState"

  private var state: ChartMode = BASIC
  /**
   * Starts at the zero value, which setStatistics always treats as needing a rebind.
   */
  private var statistics: JsonReadStatistics = JsonReadStatistics.zero()

  private lateinit var toggleButton: ToggleButton
  private lateinit var headerView: View
  private lateinit var wordSegmentView: ReadStatisticsSegmentView
  private lateinit var characterSegmentView: ReadStatisticsSegmentView
  private lateinit var lessonSegmentView: ReadStatisticsSegmentView
  private lateinit var chartsView: View
  private lateinit var contentContainerView: View
  private lateinit var segmentDividerView1: View
  private lateinit var segmentDividerView2: View

  /**
   * The child currently shown in the chart container, so a switch to BASIC can remove it and new
   * statistics can ask it to reload.
   */
  private var expandedFragment: ReadStatisticsFragment? = null

  /**
   * Returns a new ReadStatisticsFragment built from the mode's type for the three expand modes,
   * and null for any other mode; an expand mode whose type is null throws IllegalStateException.
   */
  private fun createExpandFragment(state: ChartMode): Fragment? {
    return when (state) {
      EXPAND_WORDS, EXPAND_CHARACTERS, EXPAND_LESSONS -> {
        state.type?.let { ReadStatisticsFragment.create(it) }
          ?: throw IllegalStateException("State type is null")
      }

      else -> null
    }
  }

  /**
   * Built afresh on each read from the lateinit views, so it fails if read before onCreateView
   * assigns them.
   */
  private val segmentViews: Array<ReadStatisticsSegmentView>
    get() = arrayOf(
      wordSegmentView,
      characterSegmentView,
      lessonSegmentView
    )

  private fun getSegmentView(state: ChartMode): ReadStatisticsSegmentView? = when (state) {
    EXPAND_WORDS -> wordSegmentView
    EXPAND_CHARACTERS -> characterSegmentView
    EXPAND_LESSONS -> lessonSegmentView
    else -> null
  }

  /**
   * Tapping characters while in EXPAND_WORDS gives EXPAND_CHARACTERS and reapplies, while tapping
   * the segment that is already expanded returns early and changes nothing.
   */
  private fun onSegmentClick(view: View) {
    val newState = when (view) {
      wordSegmentView -> EXPAND_WORDS
      characterSegmentView -> EXPAND_CHARACTERS
      lessonSegmentView -> EXPAND_LESSONS
      else -> BASIC
    }
    if (state.isExpand && newState == state) {
      return
    }
    // A segment tap from BASIC also checks the toggle so it matches the now expanded chart.
    if (state == BASIC) {
      toggleButton.isChecked = true
    }
    applyState(newState)
  }

  /**
   * Checking the toggle always opens the lessons chart and unchecking returns to BASIC, each
   * direction logging its own analytics event.
   */
  private fun onToggleClick() {
    val newState = when (toggleButton.isChecked) {
      true -> {
        Analytics.logStatisticsBarShowMoreTapped()
        EXPAND_LESSONS
      }

      false -> {
        Analytics.logStatisticsBarShowLessTapped()
        BASIC
      }
    }

    // Persist the expanded state
    val sharedPreferences = requireContext().getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
    if (sharedPreferences != null) {
      val editor = sharedPreferences.edit()
      // The stored flag is the toggle's checked value after the tap, not the mode itself.
      editor.putBoolean("statistics_expanded", toggleButton.isChecked)
      editor.apply()
      editor.apply()
    }
    applyState(newState)
  }

  private fun bindStatistics(statistics: JsonReadStatistics) {
    wordSegmentView.count = statistics.wordCount
    characterSegmentView.count = statistics.characterCount
    lessonSegmentView.count = statistics.lessonCount
  }

  /**
   * Records the mode first, then updates segments, resizes the chart, swaps the child fragment,
   * and asks whichever child remains to load.
   */
  private fun applyState(state: ChartMode) {
    this.state = state

    if (state == BASIC) {
      // Reset all segments
      segmentViews.forEach {
        it.reset()
      }
    } else {
      // Set the active segment as selected, deselect others
      val segmentView = getSegmentView(state)
      segmentViews.forEach {
        // Only the segment matching the mode is checked; if getSegmentView returns null, every
        // segment ends up unchecked.
        it.checked = it == segmentView
      }
    }

    chartsView.setViewHeight(state.chartFragmentHeight, false)

    val fragment = createExpandFragment(state)
    val transaction = childFragmentManager.beginTransaction()
      .setCustomAnimations(R.anim.slide_in_bottom, R.anim.slide_out_stop)
    if (fragment != null) {
      // replace swaps out whatever child currently sits in fragment_view.
      transaction.replace(R.id.fragment_view, fragment)
      expandedFragment = (fragment as? ReadStatisticsFragment)
    } else {
      // With no new child, only the tracked one is removed, and clearing the field makes later
      // requestLoad calls no-ops.
      expandedFragment?.let { transaction.remove(it) }
      expandedFragment = null
    }
    transaction.commit()

    expandedFragment?.requestLoad()

    contentContainerView.elevation =
      if (state.showsShadow) resources.getDimension(R.dimen.statistics_shadow_elevation) else 0f
    // Dividers between segments hide whenever a segment is expanded and show otherwise.
    val segmentDividerViewVisibility = if (state.isExpand) View.GONE else View.VISIBLE
    segmentDividerView1.visibility = segmentDividerViewVisibility
    segmentDividerView2.visibility = segmentDividerViewVisibility

    state.logChartExpanded()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    // ChartMode is written as a Serializable, so onCreateView must read it back with a
    // getSerializable call and a ChartMode type.
    outState.putSerializable(stateKey, state)
  }

  fun reset() {
    toggleButton.isChecked = false
    applyState(BASIC)
  }

  fun getState(): ChartMode {
    return state
  }

  fun setStatistics(statistics: JsonReadStatistics) {
    // Ignores updates while not attached, so the value from create or an earlier call is kept.
    if (isAdded.not()) {
      return
    }
    // Rebinds when the value differs, and also whenever the held value is still zero, so a
    // repeated zero is not skipped.
    if (statistics != this.statistics || this.statistics == JsonReadStatistics.zero()) {
      this.statistics = statistics
      // Before the view exists only the field changes; onCreateView binds it later.
      if (view != null) {
        bindStatistics(statistics)
      }
      if (state.isExpand) {
        expandedFragment?.requestLoad()
      }
    }
  }

  fun setState(state: ChartMode) {
    // Keeps the toggle in step: checked for every mode except BASIC.
    toggleButton.isChecked = state != BASIC
    applyState(state)
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View {
    val view = inflater.inflate(R.layout.fragment_statistics, container, false)
    toggleButton = view.findViewById(R.id.statistics_toggle_button)
    toggleButton.setOnClickListener {
      onToggleClick()
    }
    headerView = view.findViewById(R.id.statistics_header_view)
    wordSegmentView = view.findViewById(R.id.statistics_words_button)
    wordSegmentView.setOnClickListener {
      onSegmentClick(it)
    }
    wordSegmentView.setTitle(R.string.words)
    wordSegmentView.setBackgroundResId(R.drawable.vocabulary_background_dark)

    characterSegmentView = view.findViewById(R.id.statistics_characters_button)
    characterSegmentView.setOnClickListener {
      onSegmentClick(it)
    }
    characterSegmentView.setTitle(R.string.characters)
    characterSegmentView.setBackgroundResId(R.drawable.vocabulary_background_light)

    lessonSegmentView = view.findViewById(R.id.statistics_lessons_button)
    lessonSegmentView.setOnClickListener {
      onSegmentClick(it)
    }
    lessonSegmentView.setTitle(R.string.lessons)
    lessonSegmentView.setBackgroundResId(R.drawable.vocabulary_background_dark)

    chartsView = view.findViewById(R.id.statistics_charts_view)

    contentContainerView = view.findViewById(R.id.statistics_content)
    segmentDividerView1 = view.findViewById(R.id.statistics_divider_view_1)
    segmentDividerView2 = view.findViewById(R.id.statistics_divider_view_2)

    bindStatistics(statistics)
    setStatistics(statistics)

    if (savedInstanceState != null) {
      // From API 33 the typed getSerializable overload is used; older versions use the untyped
      // call and cast.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        savedInstanceState.getSerializable(stateKey, ChartMode::class.java)?.let {
          state = it
        }
      } else {
        savedInstanceState.getSerializable(stateKey)?.let {
          state = it as ChartMode
        }
      }
    }
    applyState(state)

    // Set after applyState so the toggle reflects a mode restored from the Bundle.
    toggleButton.isChecked = state.isExpand

    return view
  }

  companion object {
    @JvmStatic
    fun create(state: ChartMode, statistics: JsonReadStatistics): StatisticsFragment {
      // Fields are set directly rather than through arguments, so after recreation only the mode
      // saved by onSaveInstanceState returns and statistics start at zero.
      val fragment = StatisticsFragment()
      fragment.state = state
      fragment.statistics = statistics
      return fragment
    }
  }
}
