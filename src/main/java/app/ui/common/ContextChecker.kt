/*
 * Singleton object exposing one check entry point that accepts an Android Context.
 */
package app.ui.common

import android.content.Context

object ContextChecker {
    fun checkContext(context: Context) {
    }
}
