/*
 * Groups word wrappers into one list section with its own random id and a label chosen by its
 * savable flag.
 */
package app.savewords

import java.util.UUID

data class ReadSectionViewModel(
    val savable: Boolean,
    var words: ArrayList<ReadWordViewModel>
) {
    val id: UUID = UUID.randomUUID()

    val label: String
        get() = when(savable) {
            false -> "SAVED TO FLASHCARDS"
            else -> "NOT SAVED"
        }
}
