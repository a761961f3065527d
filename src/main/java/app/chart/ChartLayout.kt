/*
 * Maps each ChartMode to its chart layout traits and analytics event, and resizes a view's height.
 * The three expand modes get wrap-content height, no shadow and an analytics log, while BASIC gets
 * zero height and a shadow. setViewHeight either animates from the view's current height or sets
 * the new height at once, requesting layout after each change.
 */
package app.chart

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup
import app.content2.Analytics

internal val ChartMode.chartFragmentHeight: Int
    get() = when (this) {
        ChartMode.EXPAND_WORDS,
        ChartMode.EXPAND_CHARACTERS,
        ChartMode.EXPAND_LESSONS -> ViewGroup.LayoutParams.WRAP_CONTENT
        else -> 0
    }

internal val ChartMode.showsShadow: Boolean
    get() = when (this) {
        ChartMode.EXPAND_WORDS,
        ChartMode.EXPAND_CHARACTERS,
        ChartMode.EXPAND_LESSONS -> false
        else -> true
    }

internal val ChartMode.isExpand: Boolean
    get() = when (this) {
        ChartMode.EXPAND_WORDS,
        ChartMode.EXPAND_CHARACTERS,
        ChartMode.EXPAND_LESSONS -> true
        // BASIC is named here instead of using else, so the when stays exhaustive and adding a new
        // mode forces this property to be updated.
        ChartMode.BASIC -> false
    }

internal fun ChartMode.logChartExpanded() {
    when (this) {
        ChartMode.EXPAND_WORDS -> Analytics.logStatisticsBarShowWords()
        ChartMode.EXPAND_CHARACTERS -> Analytics.logStatisticsBarShowCharacters()
        ChartMode.EXPAND_LESSONS -> Analytics.logStatisticsBarShowLessons()
        else -> Unit
    }
}

internal fun View.setViewHeight(height: Int, animated: Boolean) {
    if (animated) {
        ValueAnimator.ofInt(this.height, height).apply {
            addUpdateListener { animation ->
                layoutParams.height = animation.animatedValue as Int
                requestLayout()
            }
            duration = 150L
            start()
        }
        return
    }

    layoutParams.height = height
    requestLayout()
}
