/*
 * Three-way time range toggle for all time, month and week. The selection is held only in the
 * isSelected flags of the three text views, and the timeSegment getter reads it back from them.
 * Taps and the timeSegment setter both go through selectSegment. That method selects exactly one
 * view and notifies the listener, so changing the selection in code also fires the callback.
 */
package org.pridara.duchinese.ui.fragments.statistics

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import app.chart.TimeSegment
import org.pridara.duchinese.R

class ReadStatisticsTimeSegmentView constructor(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    private lateinit var mAllTimeSegment: TextView
    private lateinit var mMonthSegment: TextView
    private lateinit var mWeekSegment: TextView
    private var listener: OnTimeSegmentClickListener? = null

    /**
     * When no view is selected, for example before any selection is made, the getter returns WEEK.
     */
    var timeSegment: TimeSegment
        get() {
            return when {
                mAllTimeSegment.isSelected -> TimeSegment.ALL
                mMonthSegment.isSelected -> TimeSegment.MONTH
                else -> TimeSegment.WEEK
            }
        }

        set(value) {
            val view = when (value) {
                TimeSegment.ALL ->
                    mAllTimeSegment

                TimeSegment.MONTH ->
                    mMonthSegment

                TimeSegment.WEEK ->
                    mWeekSegment
            }

            selectSegment(view, value)
        }

    private fun selectSegment(segmentTextView: View, timeSegment: TimeSegment) {
        val segmentTextViews = arrayOf(mAllTimeSegment, mMonthSegment, mWeekSegment)

        for (textView in segmentTextViews) {
            // Deselects the other two views, keeping at most one selected.
            textView.isSelected = textView == segmentTextView
        }

        // Called on every selection, including a tap on the segment that is already selected.
        listener?.onTimeSegmentSelected(timeSegment)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        mAllTimeSegment = findViewById(R.id.all_segment)
        mAllTimeSegment.setOnClickListener { selectSegment(it, TimeSegment.ALL) }

        mMonthSegment = findViewById(R.id.month_segment)
        mMonthSegment.setOnClickListener { selectSegment(it, TimeSegment.MONTH) }

        mWeekSegment = findViewById(R.id.week_segment)
        mWeekSegment.setOnClickListener { selectSegment(it, TimeSegment.WEEK) }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    fun setOnTimeSegmentClickListener(listener: OnTimeSegmentClickListener) {
        this.listener = listener
    }

    interface OnTimeSegmentClickListener {
        fun onTimeSegmentSelected(timeSegment: TimeSegment)
    }
}
