/*
 * Opens GuideActivity for the learning-guide slug and waits until its section texts appear. It
 * then scrolls the RecyclerView to the flashcards row and clicks it. The intent kept by the
 * activity's shadow must target GuideArticleActivity with the flashcardsArticle id. That same
 * intent then builds the article screen, which must show its content.
 */
package org.pridara.duchinese.ui.views.guide

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn
import testing.texts
import testing.views

@RunWith(RobolectricTestRunner::class)
class GuideActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun theGuideListsItsSectionsAndAnItemOpensItsArticle() {
        StandIn.use()
        // As the home screen's "learning guide" button opens it.
        val activity = Robolectric.buildActivity(GuideActivity::class.java, GuideActivity.createIntent(context, "learning-guide")).setup().get()
        StandIn.awaitMain { "Words and flashcards" in texts(activity.window.decorView) }
        val shown = texts(activity.window.decorView)
        assertTrue(shown.containsAll(listOf("Learning guide", "Reading", "Why graded reading", "Words and flashcards")))

        // The flashcards item (the last row) has an Android article besides its web one; that is the one opened.
        views(activity.window.decorView).filterIsInstance<RecyclerView>().single().scrollToPosition(4)
        StandIn.awaitMain { "The flashcard system" in texts(activity.window.decorView) }
        val item = views(activity.window.decorView).first { it is TextView && it.text.toString() == "The flashcard system" }
        var target: View = item
        // The click listener sits on an ancestor with id click_target, not on the TextView, so the
        // loop climbs parents until it reaches that view. If no such ancestor exists, the cast
        // fails once the walk passes the root.
        while (target.id != org.pridara.duchinese.R.id.click_target) target = target.parent as View
        target.performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(GuideArticleActivity::class.java.name, next.component?.className)
        assertEquals("flashcardsArticle", next.getStringExtra("org.pridara.duchinese.ARTICLE_ID"))
        // Loaded by that id.
        val article = Robolectric.buildActivity(GuideArticleActivity::class.java, next).setup().get()
        StandIn.awaitMain { "How reviews are spaced" in texts(article.window.decorView) }
    }
}
