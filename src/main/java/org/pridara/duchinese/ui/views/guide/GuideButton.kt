/*
 * Compound view that inflates its own layout and fills a title and a subtitle text view from XML
 * attributes. The texts are read during construction and kept in fields, because the view
 * references are looked up only in onFinishInflate, which then applies them.
 */
package org.pridara.duchinese.ui.views.guide

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import org.pridara.duchinese.R
import app.resources.ResourceIdTables

class GuideButton : LinearLayout {
    private var titleView: TextView? = null
    private var subtitleView: TextView? = null

    private var title: String? = null
    private var subtitle: String? = null

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        applyAttributes(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        applyAttributes(context, attrs)
    }

    private fun applyAttributes(context: Context, attrs: AttributeSet?) {
        View.inflate(context, R.layout.view_guide_button, this)

        // Index 1 is read as the title and index 0 as the subtitle, so the order of
        // ResourceIdTables.guideButtonAttrs decides which attribute feeds which view.
        val typedArray = context.obtainStyledAttributes(attrs, ResourceIdTables.guideButtonAttrs)

        try {
            title = typedArray.getString(1)
            subtitle = typedArray.getString(0)

            // Both views are still null during construction, so these lines set nothing yet.
            titleView?.text = title
            subtitleView?.text = subtitle
        } finally {
            typedArray.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        titleView = findViewById(R.id.title)
        subtitleView = findViewById(R.id.subtitle)

        titleView?.text = title
        subtitleView?.text = subtitle
    }
}
