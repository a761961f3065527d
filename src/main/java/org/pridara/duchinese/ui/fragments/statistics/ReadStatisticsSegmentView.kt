/*
 * Selectable statistics segment showing a count and a title, with three visual states. NONE uses a
 * fixed empty background, while NORMAL and SELECTED use the drawable given through
 * setBackgroundResId. SELECTED also turns the count text white. checked maps true and false to
 * SELECTED and NORMAL, and reset returns to NONE.
 */
package org.pridara.duchinese.ui.fragments.statistics

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import org.pridara.duchinese.R
import ui.ColorResolver

class ReadStatisticsSegmentView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    enum class State {
        NONE, NORMAL, SELECTED
    }

    private lateinit var mCount: TextView
    private lateinit var mTitle: TextView
    private var checkedFlag = false
    /**
     * Only read when the state changes, so a new value shows after the next checked or reset call.
     */
    private var backgroundResId = 0

    /**
     * Each assignment recolours the count and reapplies the background, even when the state is
     * unchanged.
     */
    private var state: State = State.NONE
        set(value) {
            field = value

            val colorResId: Int = if (value == State.SELECTED) {
                R.color.white
            } else {
                R.color.dark_gray
            }

            mCount.setTextColor(ColorResolver.getColor(context, colorResId))

            updateBackground()
        }

    private fun updateBackground() {
        // This local shadows the field and is resolved from the current state.
        val backgroundResId: Int = when (this.state) {
            State.NORMAL, State.SELECTED ->
                backgroundResId

            else ->
                R.drawable.segment_background_none
        }

        setBackgroundResource(backgroundResId)
    }

    var count: Int = 0
        set(value) {
            field = value
            this.mCount.text = value.toString()
        }

    /**
     * Derived from state, so it reads false after reset as well as after being set to false.
     */
    var checked: Boolean
        get() = state == State.SELECTED

        set(value) {
            checkedFlag = value
            // Also updates the view's selected state, so any state-dependent drawables follow the
            // check.
            isSelected = value
            state = if (value) {
                State.SELECTED
            } else {
                State.NORMAL
            }
        }

    fun reset() {
        state = State.NONE
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        mCount = findViewById(R.id.count)
        mTitle = findViewById(R.id.title)

        // Shows "0" until a real count is assigned.
        count = 0
    }

    fun setBackgroundResId(backgroundResId: Int) {
        this.backgroundResId = backgroundResId
    }

    fun setTitle(titleResId: Int) {
        mTitle.text = context.getString(titleResId)
    }
}
