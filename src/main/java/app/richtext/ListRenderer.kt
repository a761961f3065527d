/*
 * Renders a rich-text list block into an inflated container. The layout is unordered when any node
 * on the render path is an unordered list, and ordered otherwise. Each child node goes through the
 * processor. Text views are merged into the first text view added, and other views are added
 * directly, or wrapped in a nested container when the path holds more than one node.
 */
package app.richtext

import android.text.SpannableStringBuilder
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.contentful.java.cda.rich.CDARichBlock
import com.contentful.java.cda.rich.CDARichNode
import com.contentful.java.cda.rich.CDARichUnorderedList
import org.pridara.duchinese.R
import render.RenderContext
import render.ViewProcessor
import renderer.NodeRenderer

class ListRenderer(
    private val processor: ViewProcessor<View>,
) : NodeRenderer<RenderContext, View> {
    /**
     * A null path counts as no unordered list.
     */
    private fun hasUnorderedList(context: RenderContext): Boolean =
        context
            .path()
            ?.any { it is CDARichUnorderedList } ?: false

    override fun render(
        context: RenderContext,
        node: CDARichNode,
    ): View? {
        // Any CDARichBlock is accepted here, not only list nodes.
        val list = node as? CDARichBlock ?: return null
        val isUnorderedList = hasUnorderedList(context)
        val layoutId =
            if (isUnorderedList) {
                R.layout.unordered_list_container
            } else {
                R.layout.ordered_list_container
            }

        val response = context.inflater().inflate(layoutId, null, false)
        val container = response.findViewById<ViewGroup>(R.id.list_container)

        // Consecutive text views of one list block are merged into a single spanned text view
        var prevSpannedTextView: TextView? = null

        list
            .content
            .forEach { n ->
                val output = processor.process(context, n)
                if (output != null) {
                    // prevSpannedTextView is never cleared. Every TextView after the first, even
                    // one following a nested list, is appended to that first view, and only the
                    // first is placed in the container.
                    if (output is TextView) {
                        if (prevSpannedTextView != null) {
                            // merge Spanned objects
                            val merged = SpannableStringBuilder(prevSpannedTextView.text)
                            merged.append(output.text)
                            prevSpannedTextView.text = merged
                        } else {
                            prevSpannedTextView = output
                            container.addView(output)
                        }
                    } else {
                        // Process Nested list case
                        val path = context.path() ?: emptyList() // path may be null
                        // For example, a path of one node adds the output as is. Two or more nodes
                        // wrap it in the nested item layout's list_container first.
                        if (path.size > 1) {
                            val view = context.inflater().inflate(R.layout.nested_list_item_container, null, false)
                            val inner = view.findViewById<View>(R.id.list_container) as ViewGroup
                            inner.addView(output)
                            container.addView(view)
                        } else {
                            container.addView(output)
                        }
                    }
                }
            }

        return response
    }
}
