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
    val ProgressBar: IntArray = R.styleable.ProgressBar
}
