package org.pridara.duchinese.ui.views.guide

import android.content.Context
import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.ui.views.GrammarActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.texts
import testing.views

@RunWith(RobolectricTestRunner::class)
class GuideArticleActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun anArticleShowsItsRichTextAndItsLinkOpensTheLinkedArticle() {
        StandIn.use()
        // By slug, as the goal dialog opens the flashcard article.
        val activity = Robolectric.buildActivity(GuideArticleActivity::class.java,
            GuideArticleActivity.createIntentForSlug(context, "using-the-reader")).setup().get()
        StandIn.awaitMain { "Reading a lesson" in texts(activity.window.decorView) }
        val shown = texts(activity.window.decorView)
        assertTrue(shown.containsAll(listOf("Using the reader", "Tap a word to see its pinyin and meaning.", "Press play to hear the lesson read aloud.")))

        // The entry link inside a paragraph opens the linked article through the app's own link.
        val paragraph = views(activity.window.decorView).filterIsInstance<TextView>().first { "the flashcard system" in it.text.toString() }
        val text = paragraph.text as Spanned
        // single() requires exactly one span in the paragraph. The next check requires its range
        // to cover just the phrase, so a link over more or less text fails.
        val link = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("the flashcard system", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
        // onClick takes the paragraph as its view. The start it triggers is recorded by the
        // shadow, not performed.
        link.onClick(paragraph)
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("duchinese://guideArticles/flashcard-system", view.dataString)
        val handler = context.packageManager.resolveActivity(view, 0)!!.activityInfo
        assertEquals(GuideArticleActivity::class.java.name, handler.name)

        // A grammar point's link opens the grammar page.
        val grammar = views(activity.window.decorView).filterIsInstance<TextView>().first { "possession with 的" in it.text.toString() }
        (grammar.text as Spanned).let { it.getSpans(0, it.length, ClickableSpan::class.java).single().onClick(grammar) }
        val grammarView = shadowOf(activity).nextStartedActivity
        assertEquals("duchinese://grammarArticles/possession-with-de", grammarView.dataString)
        assertEquals(GrammarActivity::class.java.name, context.packageManager.resolveActivity(grammarView, 0)!!.activityInfo.name)

        // The implicit intent is pinned to the resolved class, so Robolectric builds that activity
        // with the same data URI, as the system would after resolving it.
        val linked = Robolectric.buildActivity(GuideArticleActivity::class.java, Intent(view).setClassName(context, handler.name)).setup().get()
        StandIn.awaitMain { "How reviews are spaced" in texts(linked.window.decorView) }
        assertEquals("The flashcard system", linked.supportActionBar!!.title)
    }
}
