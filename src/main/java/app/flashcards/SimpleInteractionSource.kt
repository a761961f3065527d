package app.flashcards

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.MutableInteractionSource
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow

// A simple implementation of MutableInteractionSource that ignores emitted interactions
class SimpleInteractionSource : MutableInteractionSource {
    /**
     * Nothing is ever emitted into this flow, so collectors receive no interactions and simply
     * suspend.
     */
    override val interactions: Flow<Interaction> = MutableSharedFlow()

    override suspend fun emit(interaction: Interaction) {
        // Do nothing
    }

    /**
     * Reports acceptance so callers never treat the interaction as dropped.
     */
    override fun tryEmit(interaction: Interaction): Boolean {
        // Do nothing, return true to indicate "acceptance"
        return true
    }
}
