package testing

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** A view and all the views under it, depth first. */
fun views(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

/** The texts of the TextViews under root. */
fun texts(root: View): List<String> = views(root).filterIsInstance<TextView>().map { it.text.toString() }
