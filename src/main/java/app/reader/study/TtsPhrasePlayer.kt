/*
 * Speaks phrases through the shared TtsManager engine, and stops playback instead when the phrase
 * already playing is requested again.
 */
package app.reader.study

import android.speech.tts.TextToSpeech
import androidx.lifecycle.LiveData
import app.speech.TtsManager

/**
 * Adapter that implements PhrasePlayer using the existing TtsManager
 */
class TtsPhrasePlayer : PhrasePlayer {
    
    private var lastPhrase: String? = null
    
    override fun speak(phrase: String) {
        // Only an explicit false skips speaking; a null init status still lets the call go ahead.
        if (getEnabledState().value == false) return
        // QUEUE_FLUSH drops anything already queued. Repeating the last phrase while the engine is
        // speaking stops it instead, and lastPhrase is updated in both cases.
        if (!isSpeaking || lastPhrase != phrase) {
            val tts = TtsManager.tts
            tts?.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, null)
        } else {
            stop()
        }
        lastPhrase = phrase
    }

    override fun languageAvailable(): LiveData<Boolean> = TtsManager.languageAvailable
    fun getEnabledState(): LiveData<Boolean> = TtsManager.initStatus

    val isSpeaking: Boolean
        get() {
            val tts = TtsManager.tts
            return tts?.isSpeaking ?: false
        }

    override fun stop() {
        val tts = TtsManager.tts
        tts?.stop()
    }
}
