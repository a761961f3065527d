/*
 * Tests StatisticsFragment hosted in a bare FragmentActivity: the counts shown after a sync, the
 * toggle into the expanded lessons chart, the words view's week chart, and a chart request that
 * fails. The helpers share the application context. syncReads registers a user, marks lessons read
 * and syncs, which fills ReadStatisticsStore. host builds the fragment from the stored counts, and
 * tap clicks a view and then runs the main looper. chartHost and lineChart walk the child
 * fragments down to the LineChart.
 */
package org.pridara.duchinese.ui.fragments.statistics

import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import app.cache.ReadStatisticsStore
import app.cache.ReadStore
import app.chart.ChartMode
import app.net.ApiClient
import com.github.mikephil.charting.charts.LineChart
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn

// One test a class: the app's singletons keep the Application of the test that made them.

private val context: Context get() = ApplicationProvider.getApplicationContext()
/**
 * A getter, not a stored value: each use calls getInstance again with the current context.
 */
private val store get() = ReadStatisticsStore.getInstance(context)

/** The statistics as the Home screen hosts them, with the stored counts. */
private fun host(): StatisticsFragment {
    val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    // The fragment gets the statistics as loaded at this moment, so host must be called after
    // syncReads or store.save.
    val fragment = StatisticsFragment.create(ChartMode.BASIC, store.load())
    // commitNow attaches the fragment synchronously, so requireView works as soon as host returns.
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return fragment
}

private fun syncReads(vararg ids: String) {
    StandIn.registeredUser(context)
    ids.forEach { ReadStore.getInstance(context).markRead(it) }
    // The counts are read from the store right after this, so the sync has to follow the marks.
    StandIn.sync(context)
}

private fun View.tap(id: Int) {
    findViewById<View>(id).performClick()
    // Idling the main looper runs what the click posted, such as fragment transactions, before the
    // caller checks the result.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Each statistics button holds its own R.id.count TextView; the outer id picks which one.
 */
private fun View.count(id: Int) = findViewById<View>(id).findViewById<TextView>(R.id.count).text.toString()

private fun StatisticsFragment.chartHost() =
    childFragmentManager.findFragmentById(R.id.fragment_view) as ReadStatisticsFragment

private fun ReadStatisticsFragment.lineChart(): LineChart? =
    (childFragmentManager.findFragmentById(R.id.chart_fragment) as? LineChartFragment)?.view?.findViewById(R.id.chart)

@RunWith(RobolectricTestRunner::class)
class StatisticsFragmentTest {
    @Test
    fun countsFromSyncShowAndTheToggleExpandsTheLessonsChart() {
        syncReads("101", "102")
        val statistics = store.load()
        assertEquals(2, statistics.lessonCount)
        // Only a positive word count is required, since the exact number depends on the lessons'
        // content.
        assertTrue(statistics.wordCount > 0)

        val fragment = host()
        val view = fragment.requireView()
        assertEquals(statistics.wordCount.toString(), view.count(R.id.statistics_words_button))
        assertEquals(statistics.characterCount.toString(), view.count(R.id.statistics_characters_button))
        assertEquals("2", view.count(R.id.statistics_lessons_button))

        view.tap(R.id.statistics_toggle_button)
        assertEquals(ChartMode.EXPAND_LESSONS, fragment.getState())
        assertTrue(fragment.chartHost().isAdded)
    }
}

@RunWith(RobolectricTestRunner::class)
class StatisticsWeekChartTest {
    @Test
    fun weekShowsOnePointADayWithTheLevelLimits() {
        syncReads("101")
        val fragment = host()
        fragment.requireView().tap(R.id.statistics_words_button)
        // The chart loads asynchronously; the week segment is tapped only after the first data has
        // arrived.
        StandIn.awaitMain { fragment.chartHost().lineChart()?.lineData != null }

        val chartHost = fragment.chartHost()
        chartHost.requireView().tap(R.id.week_segment)
        StandIn.awaitMain { chartHost.lineChart()?.lineData != null }

        val chart = chartHost.lineChart()!!
        // Two data sets, each with seven entries for the week's seven days.
        assertEquals(listOf(7, 7), chart.lineData.dataSets.map { it.entryCount })
        // Two levels passed and two to reach (integers chart_levels_*_count).
        assertEquals(4, chart.axisLeft.limitLines.size)
        // Every word of the lesson was new this week.
        assertEquals(store.load().wordCount.toString(), chartHost.requireView().count(R.id.new_read_count_info))
    }
}

@RunWith(RobolectricTestRunner::class)
class StatisticsChartErrorTest {
    @Test
    fun aFailedChartRequestHidesTheLoaderAndLeavesTheChartEmpty() {
        // The counts are written straight into the store, with no sync and no registered user.
        store.save(12, 20, 1)
        // ServerSocket(0) takes a free local port and use closes it again, so the chart request
        // meets a port where nothing listens.
        ApiClient.baseUrl = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        val fragment = host()
        fragment.requireView().tap(R.id.statistics_words_button)
        // The load starts 50 ms after the chart is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val chartHost = fragment.chartHost()
        val loader = chartHost.requireView().findViewById<View>(R.id.progress_bar)
        assertEquals(View.VISIBLE, loader.visibility)

        // Once the request fails the loader is hidden, and the chart keeps no line data.
        StandIn.awaitMain { loader.visibility == View.GONE }
        assertNull(chartHost.lineChart()!!.lineData)
        // "-" stands in the new-words count when no chart data arrived.
        assertEquals("-", chartHost.requireView().count(R.id.new_read_count_info))
    }
}
