/*
 * Hosts the Listen fragment inside Compose and decides where back leads. Back goes to the view
 * model first; if the view model does not consume it, the section saved in SessionStore is
 * searched for the item the fragment is playing, and that item goes to onBackWithStudiable,
 * otherwise onBackPressed runs. The fragment's listener reports a document to open, with its play
 * state, progress and speed, through onOpenDocument.
 */
package listen

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.core.os.bundleOf
import androidx.fragment.compose.AndroidFragment
import app.content2.Source
import app.listen.ListenFragment
import org.pridara.duchinese.models.json.Content
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.models.json.Studiable
import org.pridara.duchinese.services.media.PlaybackSpeed
import org.pridara.duchinese.services.storage.SessionStore

/**
 * The Listen screen: the player (ListenFragment) under a back button. Back returns to the item of
 * the section that is playing, or simply goes back when there is none.
 */
@Composable
fun ListenScreen(
    viewModel: ListenViewModel,
    onBackPressed: () -> Unit,
    onOpenDocument: (ListDocument, Source, Boolean, Long, PlaybackSpeed?) -> Unit,
    onBackWithStudiable: (Studiable, Source) -> Unit,
) {
    val uiState by viewModel.uiStateFlow.collectAsState()
    val context = LocalContext.current
    // A missing source falls back to UNKNOWN; that value is also used for the fragment's arguments
    // and for documents the fragment opens without a source of its own.
    val source = uiState.source ?: Source.UNKNOWN
    // Holds the live fragment, set when AndroidFragment creates it, so the back handler can read
    // which content is playing.
    var fragment by remember { mutableStateOf<ListenFragment?>(null) }
    val backDispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher

    BackHandler {
        if (viewModel.handleBackPress()) return@BackHandler
        // A stored entry that is not a listable section is treated as no section.
        val section = SessionStore.getInstance(context).load(SessionStore.Entry.Section) as? Content.ListableSection
        // A fragment that does not exist yet, a missing content id, or no item with that
        // identifier each lead to a plain onBackPressed.
        val current = fragment?.contentId?.let { id -> section?.items?.firstOrNull { it.identifier == id } }
        if (current != null) onBackWithStudiable(current, source) else onBackPressed()
    }

    Column(Modifier.fillMaxSize()) {
        // The arrow goes through the dispatcher instead of calling onBackPressed directly, so it
        // takes the same path as system back, including the BackHandler above.
        IconButton(onClick = { backDispatcher?.onBackPressed() }) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
        // The arguments are remembered once, so later changes to the source or the start index do
        // not reach a fragment that has already been created.
        AndroidFragment<ListenFragment>(
            modifier = Modifier.fillMaxSize(),
            arguments = remember { bundleOf("source" to source, "index" to uiState.startIndex) },
        ) {
            fragment = it
            // A null source from the fragment is replaced by this screen's source.
            it.setFragmentListener { document, from, isPlaying, progress, speed ->
                onOpenDocument(document, from ?: source, isPlaying, progress, speed)
                true
            }
        }
    }
}
