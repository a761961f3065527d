/*
 * Renders an embedded block whose target is an ExampleGroup as an optional group translation plus
 * one view per example. The example views come from GrammarExampleAdapter, called in position
 * order with no recycled view. So each view is freshly inflated and the adapter's running
 * numbering stays sequential.
 */
package app.embed

import android.content.Context
import android.view.View
import android.widget.LinearLayout
import com.contentful.java.cda.rich.CDARichEmbeddedBlock
import com.contentful.java.cda.rich.CDARichNode
import org.pridara.duchinese.R
import org.pridara.duchinese.models.ExampleGroup
import org.pridara.duchinese.ui.fragments.grammar.GrammarTranslationView
import render.RenderContext
import renderer.NodeRenderer

class EmbeddedGrammarRenderer(applicationContext: Context, private val embeddedEntries: Map<String, Any>) :
    NodeRenderer<RenderContext, View> {
    private val context: Context = applicationContext

    override fun render(ctx: RenderContext, node: CDARichNode): View? {
        val block = node as? CDARichEmbeddedBlock ?: return null
        val targetId = block.targetId ?: return null
        val exampleGroup = embeddedEntries[targetId] as? ExampleGroup ?: return null

        val nestedView = ctx.inflater().inflate(2131558660, null, false)
        // A null example list leaves the container empty.
        val examples = exampleGroup.examples ?: emptyList()

        val containerView = nestedView.findViewById<LinearLayout>(R.id.exampleContainer)
        val translationView = nestedView.findViewById<GrammarTranslationView>(R.id.groupTranslation)

        val translation = exampleGroup.translation
        // With no translation the view is GONE, so it takes no space.
        if (translation != null) {
            translationView.translation = translation
            translationView.visibility = View.VISIBLE
        } else {
            translationView.visibility = View.GONE
        }

        // A new adapter per render, so numbering starts again at 1 for each group.
        val itemAdapter = GrammarExampleAdapter(context, examples)
        for (i in 0 until itemAdapter.count) {
            val view = itemAdapter.getView(i, null, containerView)
            containerView.addView(view)
        }

        return nestedView
    }
}
