package org.pridara.duchinese.ui.fragments.home

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.viewpager.widget.ViewPager
import app.cache.ReadStore
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.settings.UserSignUpActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import testing.StandIn

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun showsTheStandInsPromotionsAndTheSignUpPrompt() {
        // A device without an account that has read a lesson.
        StandIn.registeredUser(context)
        ReadStore.getInstance(context).markRead("101")
        StandIn.sync(context)

        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = HomeFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val view = fragment.requireView()
        val pager = view.findViewById<ViewPager>(R.id.promotionPager)
        StandIn.awaitMain { (pager.adapter?.count ?: 0) > 0 }

        // Two promotions run today (the third ended), with a wrap page at each end.
        assertEquals(4, pager.adapter!!.count)
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.promotion_view).visibility)
        val titles = (0 until pager.childCount).map { pager.getChildAt(it).findViewById<TextView>(R.id.promotionTitle).text.toString() }
        assertEquals(setOf("New to Chinese?", "Reading challenge"), titles.toSet())

        val prompt = view.findViewById<View>(R.id.sign_up_prompt_container)
        assertEquals(View.VISIBLE, prompt.visibility)
        prompt.findViewById<View>(R.id.button).performClick()
        assertEquals(UserSignUpActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
