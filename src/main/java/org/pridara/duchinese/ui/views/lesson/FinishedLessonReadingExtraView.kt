/*
 * A compound layout that looks up its child text views and a words button by id once inflation
 * finishes, then lets callers set the title, subtitle, word count and count color through setters.
 * A click on the words button goes to the one registered OnWordsClickListener, if any. The view
 * must be inflated from XML so that onFinishInflate fills the lateinit fields before any setter
 * runs.
 */
package org.pridara.duchinese.ui.views.lesson

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import ui.ColorResolver
import org.pridara.duchinese.R

class FinishedLessonReadingExtraView(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {
    interface OnWordsClickListener {
        fun onWordsClick(view: FinishedLessonReadingExtraView)
    }

    companion object

    private lateinit var mReadingCountText: TextView
    private lateinit var mPlusSignText: TextView
    private lateinit var mTitleText: TextView
    private lateinit var mSubtitleText: TextView
    private lateinit var mWordsButton: View

    private var wordsClickListener: OnWordsClickListener? = null

    /**
     * Binding here rather than in the constructor is needed because child views exist only after
     * inflation; calling a setter earlier throws on an uninitialized lateinit field.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()
        mReadingCountText = findViewById(R.id.finished_reading_count)
        mPlusSignText = findViewById(R.id.finished_reading_words_plus)
        mTitleText = findViewById(R.id.finished_reading_title)
        mSubtitleText = findViewById(R.id.finished_reading_subtitle)
        mWordsButton = findViewById(R.id.finished_reading_words)
        mWordsButton.setOnClickListener { view ->
            wordsClickListener?.onWordsClick(this@FinishedLessonReadingExtraView)
        }
    }

    /**
     * This overload takes an OnWordsClickListener, not a View.OnClickListener, and receives only
     * clicks on the words button, not clicks on the whole layout.
     */
    fun setOnClickListener(listener: OnWordsClickListener) {
        wordsClickListener = listener
    }

    fun setSubtitle(subtitleRes: Int) {
        mSubtitleText.text = context.getString(subtitleRes)
    }

    fun setTitle(titleRes: Int) {
        mTitleText.text = context.getString(titleRes)
    }

    /**
     * Any negative count shows "-" and hides the plus sign, e.g. -1 gives "-", while 0 gives "0"
     * with the plus visible; INVISIBLE keeps the sign's space so the layout does not shift.
     */
    fun setWordsCount(count: Int) {
        if (count >= 0) {
            mReadingCountText.text = count.toString()
            mPlusSignText.visibility = VISIBLE
        } else {
            mReadingCountText.text = "-"
            mPlusSignText.visibility = INVISIBLE
        }
    }

    /**
     * The resolved color goes to both the count and the plus sign.
     */
    fun setWordsCountColor(colorRes: Int) {
        val color = ColorResolver.getColor(context, colorRes)
        mPlusSignText.setTextColor(color)
        mReadingCountText.setTextColor(color)
    }

}
