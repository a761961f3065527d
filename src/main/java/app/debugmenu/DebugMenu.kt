/*
 * Shows a debug screen with a back arrow, a text field and two buttons. The field starts from the
 * contentfulEnvironment argument and keeps its own edits in local state. Apply hands that value to
 * UserManager and to ContentfulRepository, then confirms it with a toast. The reset button clears
 * one stored flag through the UserManager instance for this context.
 */
package app.debugmenu

import android.widget.Toast
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import org.pridara.duchinese.models.UserManager
import org.pridara.duchinese.util.ContentfulRepository

/**
 * The debug menu: which Contentful environment the guides are read from (applied at once, and
 * stored where the menu reads it back), and a reset of the Home tab's grammar intro so that it
 * shows again.
 */
object DebugMenu {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun debugMenuScreen(contentfulEnvironment: String) {
        val context = LocalContext.current
        // With no dispatcher owner in the composition this is null, and the back arrow then does
        // nothing.
        val back = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        // remember has no key, so the argument is read only on first composition; a different
        // contentfulEnvironment passed later is ignored while this screen stays composed.
        var environment by remember { mutableStateOf(contentfulEnvironment) }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text("Debug Menu") },
                    navigationIcon = {
                        IconButton(onClick = { back?.onBackPressed() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                        }
                    },
                )
            },
        ) { padding ->
            Column(
                modifier = Modifier.padding(padding).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                OutlinedTextField(
                    value = environment,
                    onValueChange = { environment = it.trim() },
                    label = { Text("Contentful environment") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // The name is stored through UserManager before it is set on ContentfulRepository,
                // so the stored value and the live one match after each press; the toast repeats
                // the applied name.
                Button(
                    onClick = {
                        UserManager.setContentfulEnvironment(context, environment)
                        ContentfulRepository.setEnvironment(environment)
                        Toast.makeText(context, "Contentful environment: $environment", Toast.LENGTH_SHORT).show()
                    },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Apply Changes") }
                // Only the flag is cleared here; no toast or other feedback follows the press.
                Button(
                    onClick = { UserManager.getInstance(context).setYyGrammarIntroShown(false) },
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Reset YY Grammar Home Intro Shown") }
            }
        }
    }
}
