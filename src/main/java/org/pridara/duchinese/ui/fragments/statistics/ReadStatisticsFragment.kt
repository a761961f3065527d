/*
 * Displays a reading-statistics chart for one ExpandType, which is read from the fragment
 * arguments, along with extra rows for lesson levels or new and learned counts. Loading starts at
 * requestLoad and goes through reload and loadStatistics, which uses a cached JsonNode if one
 * exists and otherwise queues a GET request. Each response passes through cacheAndShow into
 * renderResponse, which parses it and fills the child chart fragment and the extra views. Choosing
 * a time segment cancels the current request, saves the segment, swaps the chart fragment and
 * loads again. The lateinit views exist only after onCreateView, so a load requested earlier is
 * deferred through mLoadPending.
 */
package org.pridara.duchinese.ui.fragments.statistics

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.cache.ReadStatisticsStore
import app.cache.StatisticsCache
import app.chart.ExpandType
import app.chart.ExpandType.CHARACTER
import app.chart.ExpandType.LESSON
import app.chart.ExpandType.WORD
import app.chart.LevelCount
import app.chart.TimeSegment
import app.chart.chartTitleResId
import app.chart.endpointPath
import app.chart.fromDaysAgo
import app.chart.getChartLevels
import app.chart.getCount
import app.chart.learnedCountTextColorResId
import app.chart.learnedExtraResId
import app.chart.learnedInfoTitleResId
import app.chart.loadTimeSegment
import app.chart.newReadCountTextColorResId
import app.chart.newReadExtraResId
import app.chart.newReadInfoTitleResId
import app.chart.saveTimeSegment
import app.chart.toLessonLevelLines
import app.chart.toLessonsChart
import app.chart.toReadingLines
import app.content2.JsonMapper
import app.content2.Logger2
import app.content2.ViewUtils
import app.net.ApiClient
import app.net.JsonNodeRequest
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.fasterxml.jackson.databind.JsonNode
import java.io.IOException
import java.util.TimeZone
import org.pridara.duchinese.R
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.models.json.LessonsChartResponse
import org.pridara.duchinese.models.json.ReadingLineChartResponse

/**
 * Implements the time-segment listener so that ReadStatisticsTimeSegmentView calls
 * onTimeSegmentSelected directly on this fragment.
 */
class ReadStatisticsFragment : Fragment(), ReadStatisticsTimeSegmentView.OnTimeSegmentClickListener {
    /**
     * Holds the request in flight. It is cleared when a response or error arrives and cancelled
     * when a new segment is chosen or the fragment is destroyed.
     */
    private var currentRequest: JsonNodeRequest? = null

    private var mContentView: View? = null
    private lateinit var mTimeSegmentView: ReadStatisticsTimeSegmentView
    private lateinit var mNewReadInfoView: ReadStatisticsExtraInfoView
    private lateinit var mLearnedInfoView: ReadStatisticsExtraInfoView
    private lateinit var mLoadingView: View
    private lateinit var mExtraReadingView: View
    private lateinit var mExtraLessonLevelsView: View

    private var mLoadPending: Boolean = false
    private lateinit var readStatisticsStore: ReadStatisticsStore
    /**
     * Read from the arguments on every access; falls back to LESSON when the argument is missing
     * or is not an ExpandType.
     */
    private val statisticType: ExpandType
        get() = arguments?.getSerializable("statisticType") as? ExpandType ?: ExpandType.LESSON

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The store is fetched at attach time, so the count checks in reload and loadStatistics
        // can use it once the view exists.
        readStatisticsStore = ReadStatisticsStore.getInstance(context)
    }

    /**
     * A plain GET JsonNodeRequest that asks the Volley queue for HIGH priority, so it is served
     * ahead of requests with normal priority.
     */
    private class ChartRequest(
        url: String,
        listener: Response.Listener<JsonNode>,
        errorListener: Response.ErrorListener,
    ) : JsonNodeRequest(Request.Method.GET, url, listener, errorListener) {
        override fun getPriority(): Request.Priority = Request.Priority.HIGH
    }

    private fun loadStatistics(segment: TimeSegment) {
        // With nothing recorded for this type, the chart is emptied and no cache lookup or network
        // call is made.
        if (statisticType.getCount(readStatisticsStore) <= 0) {
            showEmptyState()
            return
        }

        // The cache is keyed by type and segment. If the context is null the result is null and
        // the code falls through to the network path.
        val cached = context?.let { StatisticsCache.get(it).loadStatistics(statisticType, segment) }
        if (cached != null) {
            // Rendering is posted to the view's queue instead of running inside the caller. If the
            // view is null, nothing is shown.
            view?.post { showResponse(cached) }
            return
        }

        val apiClient = ApiClient.getInstance(context)
        // The endpoint path depends on the statistic type, so LESSON, WORD and CHARACTER each
        // query their own resource.
        val url = apiClient.buildApiUri()
            .appendEncodedPath(statisticType.endpointPath)
        // Credentials are appended only when UserManager returns a user; otherwise the request
        // goes out without them.
        UserManager.getInstance(context)?.let { user ->
            url.appendQueryParameter("user[uuid]", user.uuid)
            url.appendQueryParameter("user[token]", user.token)
        }
        // The resolution is the screen height in dp divided by 10 using integer division. For
        // example, 780dp gives 78.
        url.appendQueryParameter(
            "resolution",
            (ViewUtils.getScreenHeightDp(context) / 10).toString(),
        )
        // Segments whose fromDaysAgo is zero or less send no from_days_ago parameter at all.
        if (segment.fromDaysAgo > 0) {
            url.appendQueryParameter("from_days_ago", segment.fromDaysAgo.toString())
        }

        // getOffset returns milliseconds, including any daylight saving in effect right now. The
        // value is sent in seconds: UTC+8 gives 28800000 / 1000 = 28800.
        url.appendQueryParameter(
            "utc_offset",
            (TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000).toString(),
        )

        // Success goes through cacheAndShow so the response is stored before it is rendered;
        // failure goes to onRequestError.
        currentRequest = ChartRequest(
            url.toString(),
            { response -> cacheAndShow(segment, response) },
            { error -> onRequestError(error) },
        )
        apiClient.addToRequestQueue(currentRequest)

        // The spinner is shown after the request is queued and is hidden again by renderResponse
        // or onRequestError.
        showLoading()
    }

    /**
     * Only non-null responses are cached. A null response is still passed on, and renderResponse
     * then leaves the chart unchanged.
     */
    private fun cacheAndShow(segment: TimeSegment, response: JsonNode?) {
        if (response != null) {
            context?.let { StatisticsCache.get(it).saveStatistics(statisticType, segment, response) }
        }
        renderResponse(response)
    }

    /**
     * Used for cached data, which is rendered without being saved again.
     */
    private fun showResponse(response: JsonNode?) {
        renderResponse(response)
    }

    /**
     * A bar chart is used only for LESSON with a segment other than ALL. WORD or CHARACTER always
     * get a line chart, and so does LESSON with ALL.
     */
    private fun getChartType(): ChartType {
        if (mTimeSegmentView.timeSegment == TimeSegment.ALL || statisticType != LESSON) {
            return ChartType.LINE_CHART
        }
        return ChartType.BAR_CHART
    }

    /**
     * The error is not inspected; every failure ends the same way, with loading hidden and an
     * empty chart.
     */
    private fun onRequestError(error: VolleyError?) {
        currentRequest = null
        hideLoading()
        showEmptyState()
    }

    private fun renderResponse(response: JsonNode?) {
        // Responses can arrive after the fragment is detached, when childFragmentManager and
        // context are no longer usable.
        if (!isAdded) return

        currentRequest = null

        hideLoading()

        if (response == null) return  // 沒資料時不去更新圖表

        // Failures while mapping the tree into typed responses are caught below and only logged.
        // Loading is already hidden, and the chart keeps what it showed before.
        try {
            // The type of the child chart decides which data is built. If the chart fragment does
            // not match the statistic type, nothing is updated.
            val chartFragment = childFragmentManager.findFragmentById(R.id.chart_fragment)

            when (statisticType) {
                LESSON -> {
                    val lessonsResponse = JsonMapper.mapper()
                        .treeAsTokens(response)
                        .readValueAs(LessonsChartResponse::class.java)

                    if (chartFragment is BarChartFragment) {
                        chartFragment.setDataSets(lessonsResponse.toLessonsChart(context))
                        // Level counts are summed over all chart points. For example, points {X:2,
                        // Y:1} and {X:3} give X:5 and Y:1. The list order follows HashMap
                        // iteration.
                        val assignedLevels = HashMap<CoreWord.Level, Int>()
                        for (lessonChartPoint in lessonsResponse.chartData) {
                            val levels = lessonChartPoint.levels
                            for ((key, value) in levels) {
                                assignedLevels[key] = (assignedLevels[key] ?: 0) + value
                            }
                        }
                        val lessonLevelData: List<LevelCount> = assignedLevels.map { (level, count) ->
                            LevelCount(level, count)
                        }
                        postLessonLevels(lessonLevelData)
                    } else if (chartFragment is LineChartFragment) {
                        chartFragment.setDataSets(lessonsResponse.toLessonLevelLines(context))

                        // In the line-chart case only the first chart point's levels are used.
                        // With no points, the level row is left as it was.
                        val levels = lessonsResponse.chartData.firstOrNull()?.levels
                        if (levels != null) {
                            val lessonLevelData: List<LevelCount> = levels.map { (level, count) ->
                                LevelCount(level, count)
                            }
                            postLessonLevels(lessonLevelData)
                        }
                    }
                }

                WORD, CHARACTER -> {
                    if (chartFragment is LineChartFragment) {
                        val dataResponse = JsonMapper.mapper()
                            .treeAsTokens(response)
                            .readValueAs(ReadingLineChartResponse::class.java)

                        // These replace the -1 set in onCreateView.
                        mNewReadInfoView.count = dataResponse.newCount
                        mLearnedInfoView.count = dataResponse.learnedCount

                        // Building data sets needs a context, so when the context is null the
                        // counts are still updated but the chart is not.
                        context?.let { ctx ->
                            chartFragment.setDataSets(dataResponse.toReadingLines(ctx))
                            // The level limits are computed from the statistics currently stored
                            // in readStatisticsStore.
                            chartFragment.setProficiencyLevelLimits(
                                statisticType.getChartLevels(
                                    ctx,
                                    readStatisticsStore.load(),
                                ),
                            )
                        }
                    }
                }
            }
        } catch (e: IOException) {
            Logger2.logException(e)
        } catch (e: IllegalArgumentException) {
            Logger2.logException(e)
        }
    }


    /**
     * Used by the delayed callback from onCreateView, which may run after the fragment has been
     * removed.
     */
    private fun reloadIfAttached() {
        if (isAdded) {
            reload()
        }
    }

    private fun reload() {
        val hasData = statisticType.getCount(readStatisticsStore) > 0
        if (!hasData) {
            showEmptyState()
            return
        }

        // The segment comes from the value saved for this type, the same source onCreateView uses
        // to initialise the selector.
        val segment = statisticType.loadTimeSegment(context)
        loadStatistics(segment)
    }

    private fun showEmptyState() {
        // Also called from the request error path, which may run after the fragment is detached.
        if (!isAdded) return
        val chartFragment = childFragmentManager.findFragmentById(R.id.chart_fragment)
        // Empties whichever chart child exists; any other fragment type, or none, is left
        // untouched.
        when (chartFragment) {
            is LineChartFragment -> chartFragment.setDataSets(emptyList())
            is BarChartFragment -> chartFragment.setDataSets(emptyList())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        val view = inflater.inflate(R.layout.fragment_statistics_read, container, false)

        view.findViewById<TextView>(R.id.chart_title).setText(statisticType.chartTitleResId)
        mLoadingView = view.findViewById(R.id.progress_bar)
        mContentView = view.findViewById<View>(R.id.container)
        mTimeSegmentView = view.findViewById(R.id.timeSegment)
        // Each statistic type restores its own last saved segment.
        mTimeSegmentView.timeSegment = statisticType.loadTimeSegment(context)
        mTimeSegmentView.setOnTimeSegmentClickListener(this)

        mExtraReadingView = view.findViewById(R.id.row_extra_reading)
        mNewReadInfoView = view.findViewById(R.id.new_read_count_info)
        statisticType.newReadInfoTitleResId?.let { mNewReadInfoView.setTitle(it) }
        statisticType.newReadExtraResId?.let { mNewReadInfoView.setInfo(it) }
        statisticType.newReadCountTextColorResId?.let { mNewReadInfoView.setCountColor(it) }
        // The count stays at -1 until a WORD or CHARACTER response sets real counts.
        mNewReadInfoView.count = -1

        mLearnedInfoView = view.findViewById(R.id.learned_count_info)
        statisticType.learnedInfoTitleResId?.let { mLearnedInfoView.setTitle(it) }
        statisticType.learnedExtraResId?.let { mLearnedInfoView.setInfo(it) }
        statisticType.learnedCountTextColorResId?.let { mLearnedInfoView.setCountColor(it) }
        mLearnedInfoView.count = -1

        mExtraLessonLevelsView = view.findViewById(R.id.row_extra_lesson_levels)

        // LESSON shows the level row backed by a WordStatisticsFragment, which setLessonLevelData
        // fills later. Other types hide that row and remove any level fragment left from an
        // earlier view.
        when (statisticType) {
            LESSON -> {
                mExtraReadingView.visibility = View.GONE
                mExtraLessonLevelsView.visibility = View.VISIBLE
                childFragmentManager
                    .beginTransaction()
                    .replace(
                        R.id.row_extra_lesson_levels,
                        WordStatisticsFragment.create(),
                    )
                    .commit()
            }

            else -> {
                mExtraReadingView.visibility = View.VISIBLE
                mExtraLessonLevelsView.visibility = View.GONE
                childFragmentManager
                    .findFragmentById(R.id.row_extra_lesson_levels)
                    ?.let {
                        childFragmentManager
                            .beginTransaction()
                            .remove(it)
                            .commit()
                    }
            }
        }

        // mLoadPending is set when requestLoad ran before the fragment had its view. The delayed
        // reload re-checks isAdded, because the fragment may be gone by then.
        if (mLoadPending) {
            mLoadPending = false
            // Show the chart now and load its data after a short delay
            showChart()
            view.postDelayed({ reloadIfAttached() }, 50)
        }

        return view
    }

    /**
     * Posting delays the update to a later message on the view's queue; if the view is null, the
     * data is dropped.
     */
    private fun postLessonLevels(lessonLevelData: List<LevelCount>) {
        view?.post {
            setLessonLevelData(
                lessonLevelData,
            )
        }
    }

    private fun setLessonLevelData(lessonLevelData: List<LevelCount>) {
        if (!isAdded) return
        // Items are set only when the level container actually holds a WordStatisticsFragment,
        // which onCreateView adds only for LESSON.
        val fragment = childFragmentManager.findFragmentById(R.id.row_extra_lesson_levels)
        if (fragment is WordStatisticsFragment) {
            fragment.setItems(lessonLevelData)
        }
    }

    private fun showLoading() {
        mLoadingView.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        mLoadingView.visibility = View.GONE
    }

    private fun showChart() {
        val segment = mTimeSegmentView.timeSegment
        // The line chart also receives the statistic type, while the bar chart needs only the
        // segment. Both are placed in the same container that renderResponse and showEmptyState
        // look up.
        val fragment: BaseStatisticsFragment<*> = when (getChartType()) {
            ChartType.LINE_CHART -> LineChartFragment.newInstance(statisticType, segment)
            ChartType.BAR_CHART -> BarChartFragment.newInstance(segment)
        }
        childFragmentManager
            .beginTransaction()
            .replace(R.id.chart_fragment, fragment)
            .commit()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling stops Volley from delivering the pending response to this destroyed fragment.
        currentRequest?.cancel()
        currentRequest = null
    }

    override fun onTimeSegmentSelected(segment: TimeSegment) {
        // Order matters: the old request is cancelled so its response cannot render into the new
        // chart. The segment is saved so reload and onCreateView restore it, and the chart is
        // swapped before new data is loaded.
        currentRequest?.cancel()
        statisticType.saveTimeSegment(context, segment)
        showChart()
        loadStatistics(segment)
    }

    /**
     * Public entry point for starting a load, usable before or after the view exists.
     */
    fun requestLoad() {
        // Before the fragment has its view, the load is deferred to onCreateView through
        // mLoadPending.
        if (view != null) {
            reload()
        } else {
            mLoadPending = true
        }
    }

    /**
     * Chooses between LineChartFragment and BarChartFragment; see getChartType.
     */
    enum class ChartType {
        LINE_CHART,
        BAR_CHART,
    }

    companion object {
        /**
         * Stores the type under the same argument key that statisticType reads, so a fragment
         * built this way never falls back to LESSON by default.
         */
        fun create(statisticType: ExpandType): ReadStatisticsFragment {
            val fragment = ReadStatisticsFragment()
            fragment.arguments = Bundle().apply { putSerializable("statisticType", statisticType) }
            return fragment
        }
    }
}
