package app.embed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.Fragment

import app.compose.LevelBadge
import app.content2.GrammarArticle
import app.content2.GrammarArticleHeader
import app.content2.GrammarArticlePanel
import app.dictionary.views.AppTheme
import app.richtext.ListRenderer
import app.richtext.RichTextRenderer
import app.richtext.TextRenderer

import com.contentful.java.cda.rich.CDARichDocument
import com.contentful.java.cda.rich.CDARichHyperLink
import com.contentful.java.cda.rich.CDARichNode
import com.contentful.java.cda.rich.CDARichParagraph
import com.contentful.java.cda.rich.CDARichText
import com.contentful.java.cda.rich.RichTextFactory

import com.google.gson.Gson

import f5.a_2
import f5.b_2

import org.pridara.duchinese.R
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.ExampleGroup

class GrammarFragment : Fragment() {
    /**
     * Set only by newInstance or by restoring from saved state in onCreate; reading it before
     * either throws UninitializedPropertyAccessException.
     */
    private lateinit var mArticle: GrammarArticle

    private var contentContainer: FrameLayout? = null

    private fun setHskBadge(view: View) {
        // A null level shows no badge; the compose view is left without content.
        mArticle.level?.toInt()?.let { level ->
            val hsk = CoreWord.CoreWordLevel.fromLevel(level)

            view.findViewById<ComposeView>(R.id.compose_view).setContent {
                AppTheme {
                    LevelBadge(hsk)
                }
            }
        }
    }

    private fun renderContent(content: List<*>?) {
        if (content == null) return

        val fragmentActivity = requireActivity()

        val context = a_2(fragmentActivity)

        val viewProcessor = b_2.e()

        val textRenderer = TextRenderer(
            fragmentActivity,
            mArticle.linkedEntries
        )
        viewProcessor.b(this::isTextNode, textRenderer)

        val listRenderer = ListRenderer(viewProcessor)
        viewProcessor.b(this::isParagraphNode, listRenderer)

        val hyperLinkRenderer = RichTextRenderer(
            fragmentActivity,
            viewProcessor,
            mArticle.linkedEntries
        )
        viewProcessor.b(this::isHyperLinkNode, hyperLinkRenderer)

        val callOutRenderer = EmbeddedCalloutRenderer(
            fragmentActivity,
            mArticle.embeddedEntries
        )

        viewProcessor.b(
            EmbeddedEntryMatcher(
                mArticle.embeddedEntries,
                GrammarArticleHeader::class.java
            ),
            callOutRenderer
        )

        val tipRenderer = EmbeddedTipRenderer(
            mArticle.embeddedEntries
        )
        viewProcessor.b(
            EmbeddedEntryMatcher(
                mArticle.embeddedEntries,
                GrammarArticlePanel::class.java
            ),
            tipRenderer
        )

        val applicationContext = requireContext().applicationContext

        // The application context is passed here, so this renderer does not hold the activity.
        val examplesRenderer = EmbeddedGrammarRenderer(
            applicationContext,
            mArticle.embeddedEntries,
        )

        viewProcessor.b(
            EmbeddedEntryMatcher(
                mArticle.embeddedEntries,
                ExampleGroup::class.java
            ),
            examplesRenderer
        )

        val document = CDARichDocument()

        // resolveRichNode is not public, so it is called reflectively to turn the raw maps into nodes
        val method =
            RichTextFactory::class.java.getDeclaredMethod("resolveRichNode", Map::class.java)
        method.setAccessible(true)

        content.forEach {
            // resolveRichNode is invoked with the class object as receiver; entries that resolve
            // to null are dropped, so unknown node types never reach the document.
            val node = method.invoke(RichTextFactory::class.java, it)

            if (node != null) {
                document.content.add(node as CDARichNode)
            }
        }

        val v = viewProcessor.c(context, document) as View

        // If the layout has no content_container, the rendered view is silently not attached.
        contentContainer?.addView(v)
    }

    /**
     * The context argument is unused; it lets this method be passed as a reference next to the
     * node.
     */
    private fun isTextNode(context: a_2?, node: CDARichNode): Boolean {
        return node is CDARichText
    }

    private fun isParagraphNode(context: a_2?, node: CDARichNode): Boolean {
        return node is CDARichParagraph
    }

    private fun isHyperLinkNode(context: a_2?, node: CDARichNode): Boolean {
        return node is CDARichHyperLink
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        // The whole article is stored as JSON under "article", the same key onCreate reads back.
        outState.putString("article", Gson().toJson(mArticle))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without saved state, mArticle must already have been set by newInstance.
        savedInstanceState?.let {
            val json = it.getString("article")
            mArticle = Gson().fromJson(json, GrammarArticle::class.java)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_grammar_only, container, false)

        val title = root.findViewById<TextView>(R.id.title)
        title.text = mArticle.title
        setHskBadge(root)

        contentContainer = root.findViewById(R.id.content_container)

        // A missing or non-list "content" entry becomes null, which leaves the container empty.
        renderContent(mArticle.body["content"] as? List<*>)

        return root
    }

    companion object {
        @JvmStatic
        fun newInstance(article: GrammarArticle): GrammarFragment {
            val fragment = GrammarFragment()
            fragment.mArticle = article

            return fragment
        }
    }
}
