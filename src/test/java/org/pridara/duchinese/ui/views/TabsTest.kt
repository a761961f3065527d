package org.pridara.duchinese.ui.views

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import app.viewmodels.TabBarViewModel
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.ui.views.AppLauncher.Companion.openTab
import org.robolectric.RobolectricTestRunner
import testing.SavedWords
import testing.StandIn
import testing.awaitNode

@RunWith(RobolectricTestRunner::class)
class TabsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun theTabBarSwitchesBetweenHomeReadAndFlashcards() {
        StandIn.registeredUser(context).setLevel("beginner")
        SavedWords.save(context, "101", "你好")
        val main = AppLauncher.launch()
        compose.awaitNode("My Library")
        // A saved word is due for review: the Flashcards tab wears the new-words badge (the tab
        // bar clears its icons from the semantics tree, so the badge is read from its state).
        val tabBar = ViewModelProvider(main, TabBarViewModel.Factory.create(main))[TabBarViewModel::class.java]
        assertTrue(tabBar.showNewWordsBadge.value)

        compose.openTab("Read")
        compose.awaitNode("The Kitten Looks for a Friend")
        compose.onNodeWithText("My Library").assertDoesNotExist()
        compose.openTab("Flashcards")
        compose.awaitNode("Study")
        compose.openTab("Home")
        compose.awaitNode("My Library")
    }
}
