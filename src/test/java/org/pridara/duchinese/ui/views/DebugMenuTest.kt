/*
 * Checks that DebugMenuActivity can be opened through the package manager by an explicit intent.
 * It then drives the Compose screen: the environment field is changed from "master" to "staging",
 * Apply Changes is pressed, and UserManager must then return "staging" as the Contentful
 * environment.
 */
package org.pridara.duchinese.ui.views

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.ui.views.debug.DebugMenuActivity
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DebugMenuTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun theDebugMenuOpensByItsIntentAndAppliesTheContentfulEnvironment() {
        val intent = Intent(context, DebugMenuActivity::class.java)
        // resolveActivity returns null when no activity matches, so the !! makes a missing
        // declaration fail here instead of at launch.
        assertEquals(DebugMenuActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        Robolectric.buildActivity(DebugMenuActivity::class.java, intent).setup()

        // The field is found by its current text, so "master" must be the value shown before any
        // change.
        compose.onNodeWithText("master").performTextReplacement("staging")
        compose.onNodeWithText("Apply Changes").performClick()
        assertEquals("staging", UserManager.getInstance(context).getContentfulEnvironment(context))
    }
}
