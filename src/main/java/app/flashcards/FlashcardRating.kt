/*
 * Four constants, each pairing a display title with a drawable resource id.
 */
package app.flashcards

import org.pridara.duchinese.R

enum class FlashcardRating(val title: String, val imageId: Int) {
    NEW("New", R.drawable.new1),
    GOT_IT("Got it", R.drawable.gotit),
    ALMOST("Almost", R.drawable.almost),
    FORGOT("Forgot", R.drawable.forgot),
}
