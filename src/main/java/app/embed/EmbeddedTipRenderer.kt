/*
 * Renders an embedded block whose target is a GrammarArticlePanel as a view showing the panel
 * title.
 */
package app.embed

import android.view.View
import android.widget.TextView
import app.content2.GrammarArticlePanel
import com.contentful.java.cda.rich.CDARichEmbeddedBlock
import com.contentful.java.cda.rich.CDARichNode
import org.pridara.duchinese.R
import render.RenderContext
import renderer.NodeRenderer

class EmbeddedTipRenderer(private val embeddedEntries: Map<String, Any>) :
    NodeRenderer<RenderContext, View> {
    override fun render(ctx: RenderContext, node: CDARichNode): View? {
        val block = node as? CDARichEmbeddedBlock ?: return null
        val targetId = block.targetId ?: return null
        val panel = embeddedEntries[targetId] as? GrammarArticlePanel ?: return null

        // Only a type exactly equal to "tip" picks the first layout. Any other value, null
        // included, picks the other.
        val layout = if ("tip" == panel.type) 2131558663 else 2131558662
        val nestedView = ctx.inflater().inflate(layout, null, false)
        nestedView.findViewById<TextView>(R.id.textView).text = panel.title

        return nestedView
    }
}
