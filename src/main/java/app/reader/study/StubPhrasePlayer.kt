package app.reader.study

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * Does no playback, yet languageAvailable always reports true.
 */
class StubPhrasePlayer : PhrasePlayer {
    override fun speak(phrase: String) = Unit

    override fun languageAvailable(): LiveData<Boolean> = MutableLiveData(true)

    override fun stop() = Unit
}
