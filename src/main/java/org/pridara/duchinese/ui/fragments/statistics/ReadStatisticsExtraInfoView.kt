/*
 * Statistics tile showing a title, a count and an info line. The text views are bound in
 * onFinishInflate, so the setters and count must only be used after inflation, or the lateinit
 * fields throw.
 */
package org.pridara.duchinese.ui.fragments.statistics

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import org.pridara.duchinese.R
import ui.ColorResolver

class ReadStatisticsExtraInfoView constructor(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    companion object

    private lateinit var mTitleView: TextView
    private lateinit var mCountView: TextView
    private lateinit var mInfoView: TextView

    /**
     * Zero or negative shows "-": 0 gives "-" and 7 gives "7". The initial -1 is not written to
     * the view until the count is assigned.
     */
    var count: Int = -1
        set(value) {
            field = value

            if (value > 0) {
                mCountView.text = value.toString()
            } else {
                mCountView.text = "-"
            }
        }

    override fun onFinishInflate() {
        super.onFinishInflate()

        this.mTitleView = findViewById(R.id.title)
        this.mCountView = findViewById(R.id.count)
        this.mInfoView = findViewById(R.id.info)
    }

    fun setCountColor(colorResId: Int) {
        mCountView.setTextColor(ColorResolver.getColor(context, colorResId))
    }

    fun setInfo(stringResId: Int) {
        mInfoView.setText(stringResId)
    }

    fun setTitle(stringResId: Int) {
        mTitleView.setText(stringResId)
    }
}
