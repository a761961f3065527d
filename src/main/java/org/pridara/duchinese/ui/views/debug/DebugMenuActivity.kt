/*
 * Hosts the debug menu screen in Compose, passing it the Contentful environment read from the
 * UserManager singleton inside the composition.
 */
package org.pridara.duchinese.ui.views.debug

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import app.debugmenu.DebugMenu
import org.pridara.duchinese.models.UserManager

class DebugMenuActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            val user = UserManager.getInstance(this)
            val contentfulEnvironment = user.getContentfulEnvironment(this)

            DebugMenu.debugMenuScreen(
                contentfulEnvironment = contentfulEnvironment,
            )
        }
    }
}
