/*
 * Speaks phrases, stops playback and reports language availability as LiveData.
 */
package app.reader.study

import androidx.lifecycle.LiveData

interface PhrasePlayer {
    fun speak(phrase: String)

    fun stop()

    fun languageAvailable(): LiveData<Boolean>
}
