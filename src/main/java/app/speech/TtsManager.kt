/*
 * Keeps one shared TextToSpeech engine and reports through LiveData whether it started and whether
 * its speech language could be set.
 */
package app.speech

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.resources.ReleaseFlags
import java.util.Locale

object TtsManager {
    var tts: TextToSpeech? = null
        private set

    private val _initStatus = MutableLiveData<Boolean>()
    val initStatus: LiveData<Boolean>
        get() = _initStatus

    private val _languageAvailable = MutableLiveData<Boolean>()
    val languageAvailable: LiveData<Boolean>
        get() = _languageAvailable

    fun init(context: Context) {
        // Repeated calls keep the first engine, which stays tied to the context it was created
        // with.
        if (tts == null) {
            tts = TextToSpeech(context) { onInit(it) }
        }
    }

    private fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            // ReleaseFlags.isStable picks which locale the engine speaks.
            val locale = if (ReleaseFlags.isStable()) Locale.CHINA else Locale.JAPAN
            val result = tts?.setLanguage(locale)
            // Negative results mean the language data is missing or unsupported.
            if (result != null && result >= TextToSpeech.LANG_AVAILABLE) {
                tts?.setSpeechRate(0.75f)
                // postValue is used because the init callback need not run on the main thread;
                // observers receive the value there.
                _languageAvailable.postValue(true)
            } else {
                _languageAvailable.postValue(false)
            }
            // initStatus is true even when the language failed, so callers must check
            // languageAvailable separately.
            _initStatus.postValue(true)
        } else {
            _initStatus.postValue(false)
        }
    }
}
