package app.resources

import org.pridara.duchinese.R

/**
 * The attribute tables (R.styleable) of the app's own custom views, under the names the views read
 * them by.
 */
object ResourceIdTables {
    @JvmField
    val CircularLoadingView: IntArray = R.styleable.CircularLoadingView

    @JvmField
    val AutoSizeTextView: IntArray = R.styleable.AutoSizeTextView

    @JvmField
    val TapToExpandView: IntArray = R.styleable.TapToExpandView

    @JvmField
    val TagView: IntArray = R.styleable.TagView

    @JvmField
    val ProgressBar: IntArray = R.styleable.ProgressBar

    @JvmField
    val guideButtonAttrs: IntArray = R.styleable.GuideButton
}
