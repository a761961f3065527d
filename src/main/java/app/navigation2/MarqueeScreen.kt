/*
 * Renders the reader fragment inside Compose from the view model's uiState; an error shows as text
 * instead of the fragment. The fragment's listener turns reader events into the navigation
 * callbacks, and closing first saves the reading duration.
 */
package app.navigation2

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.fragment.compose.AndroidFragment
import org.pridara.duchinese.models.json.ListDocument
import org.pridara.duchinese.services.media.PlaybackSpeed
import org.pridara.duchinese.ui.views.marquee.MarqueeActivityFragment

/**
 * The reader's destination: the reader's views (MarqueeActivityFragment) for the view model's
 * document. onNextLesson gets the next lesson's id, title, level, CRD url and fingerprint, audio
 * url and fingerprint, and the playback speed to keep.
 */
@Composable
fun MarqueeScreen(
    marqueeViewModel: MarqueeViewModel,
    onBack: () -> Unit,
    onGotoHome: () -> Unit,
    onNextLesson: (String, String, String, String, String, String, String, PlaybackSpeed) -> Unit,
) {
    // Collected as state, so each new uiState recomposes and runs the fragment setup again.
    val state by marqueeViewModel.uiState.collectAsState()
    // Returns before the fragment is created, so an error state never opens a document.
    state.error?.let {
        Text(it)
        return
    }
    // The listener, source, reading list and settings are given to the fragment before
    // initDocument, which comes last.
    AndroidFragment<MarqueeActivityFragment>(Modifier.fillMaxSize()) { fragment ->
        fragment.setListener(object : MarqueeActivityFragment.Listener {
            override fun onClose() {
                // The reading time is recorded before the screen is left.
                marqueeViewModel.updateReadingDuration()
                onBack()
            }

            override fun onGotoHome() = onGotoHome()

            // Missing URLs and fingerprints become empty strings, because the callback takes
            // non-null Strings.
            override fun onNextLesson(lesson: ListDocument, playbackSpeed: PlaybackSpeed) = onNextLesson(
                lesson.identifier, lesson.title, lesson.level, lesson.crdUrl ?: "", lesson.crdFingerprint ?: "",
                lesson.audioUrl ?: "", lesson.audioFingerprint ?: "", playbackSpeed,
            )
        })
        state.source?.let { fragment.setOpenSource(it) }
        fragment.setReadingList(marqueeViewModel.readingList)
        marqueeViewModel.openSettings?.let { fragment.setOpenSettings(it) }
        fragment.initDocument(state.documentId, state.documentTitle, state.documentLevel, state.crdUrl,
            state.crdFingerprint, state.audioUrl, state.audioFingerprint)
    }
}
