package org.pridara.duchinese.ui.views

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.navigation.NavHostController
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.R
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import testing.StandIn
import testing.awaitNode

/**
 * The README's start command (`mvn -q test -Dtest=AppLauncher`; surefire's patterns leave it out of
 * the test run): the stand-in server, then the launcher activity as a user starts it on a fresh
 * install: the introduction step by step, then the main screen with each tab. Each screen's texts
 * are printed and drawn to target/screens/NN-name.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class AppLauncher {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        StandIn.use()
        online()
        val intro = launch()
        compose.show(intro, "introduction")
        compose.onNodeWithText("Get started").performClick()
        intro.tap(R.id.level_beginner)
        compose.show(intro, "level")
        intro.tap(R.id.nextButton, R.id.option0)
        compose.show(intro, "characters")
        intro.tap(R.id.nextButton)
        compose.show(intro, "notifications")
        intro.tap(R.id.noThanksButton)
        compose.show(intro, "registration")

        val main = next(intro)
        for (tab in listOf("Home", "Read", "Flashcards")) {
            compose.openTab(tab)
            compose.settle()
            compose.show(main, tab.lowercase())
        }
    }

    companion object {
        private var shots = 0

        /** MainActivity started from the launcher, or by [intent]. */
        fun launch(intent: Intent? = null): MainActivity =
            Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

        /** MainActivity as a registered user with a level (past the introduction) starts it, on the tab [label]. */
        fun ComposeTestRule.openMain(label: String = "Home"): MainActivity {
            StandIn.registeredUser(androidx.test.core.app.ApplicationProvider.getApplicationContext()).setLevel("beginner")
            return launch().also { openTab(label) }
        }

        /** [main]'s Read tab, with each of [titles] tapped in turn once it shows (a lesson, or a collection then one of its lessons). */
        fun ComposeTestRule.openFromRead(vararg titles: String, main: MainActivity = openMain()): MainActivity {
            openTab("Read")
            titles.forEach { awaitNode(it); onAllNodesWithText(it).onFirst().performClick() }
            return main
        }

        /** The controller of MainActivity's RootNavHost (the activity keeps it to itself). */
        val MainActivity.rootNav: NavHostController
            get() = MainActivity::class.java.getDeclaredField("navigationState").apply { isAccessible = true }.get(this) as NavHostController

        /** The device's network counts as online (Robolectric's is not validated). */
        fun online() {
            val connectivity = androidx.test.core.app.ApplicationProvider.getApplicationContext<android.content.Context>()
                .getSystemService(ConnectivityManager::class.java)
            val capabilities = ShadowNetworkCapabilities.newInstance()
            listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)
                .forEach { shadowOf(capabilities).addCapability(it) }
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        }

        /**
         * The MainActivity that [from] started (e.g. at the end of the introduction), past the
         * introductory offer's screen if that opens first (without a store it closes unpaid).
         */
        fun next(from: Activity): MainActivity {
            StandIn.awaitMain(30_000) { shadowOf(from).peekNextStartedActivity() != null }
            val started = shadowOf(from).nextStartedActivity
            if (started.component?.className != IntroductoryOfferActivity::class.java.name) return launch(started)
            val offer = Robolectric.buildActivity(IntroductoryOfferActivity::class.java, started).setup().get()
            StandIn.awaitMain { offer.isFinishing }
            shadowOf(from).receiveResult(started, shadowOf(offer).resultCode, shadowOf(offer).resultIntent)
            return next(from)
        }

        /** The introduction's step on screen (the pager resumes only its current page). */
        private fun MainActivity.currentStep(): View? =
            supportFragmentManager.fragments.firstOrNull { it.isResumed }?.view

        /** Taps the views of these ids on the introduction's current step, in turn. */
        fun MainActivity.tap(vararg ids: Int) = ids.forEach { id ->
            StandIn.awaitMain { currentStep()?.findViewById<View>(id) != null }
            currentStep()!!.findViewById<View>(id).performClick()
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }

        /** Lets the screen load from the stand-in and settle for a while. */
        fun ComposeTestRule.settle(ms: Long = 3_000) {
            val end = System.currentTimeMillis() + ms
            StandIn.awaitMain { waitForIdle(); System.currentTimeMillis() > end }
        }

        /** Taps a tab of the tab bar. */
        fun ComposeTestRule.openTab(label: String) =
            onNode(hasText(label) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()

        /** Prints the texts on screen and writes the screen to target/screens. */
        fun ComposeTestRule.show(activity: Activity, name: String) {
            settle(500)
            val root = activity.window.decorView
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            // Drawing also moves pagers' scrolling on (Robolectric draws no frames by itself).
            root.draw(Canvas(bitmap))
            println("--- $name ---")
            texts(root).distinct().forEach { println("  $it") }
            val file = File("target/screens/%02d-%s.png".format(++shots, name))
            file.parentFile.mkdirs()
            root.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }

        private fun texts(view: View): List<String> = when {
            !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
            view is ViewRootForTest -> texts(view.semanticsOwner.unmergedRootSemanticsNode,
                androidx.compose.ui.geometry.Rect(0f, 0f, view.rootView.width.toFloat(), view.rootView.height.toFloat())) +
                (view as ViewGroup).let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }
            view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }

        /** The texts of [node] and its children that lie (partly) inside [window], e.g. not on a pager's page beside. */
        private fun texts(node: SemanticsNode, window: androidx.compose.ui.geometry.Rect): List<String> =
            if (!node.boundsInWindow.overlaps(window)) emptyList()
            else (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                node.children.flatMap { texts(it, window) }
    }
}
