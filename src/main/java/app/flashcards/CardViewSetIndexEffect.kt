/*
 * Writes the given index into indexState through setIntValue.
 */
package app.flashcards

import androidx.compose.runtime.MutableState

private fun CardViewSetIndexEffect(
    index: Int,
    indexState: MutableState<Int>
) {
    setIntValue(indexState, index)
}
