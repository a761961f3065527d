package org.pridara.duchinese

import android.app.Application
import app.content2.Analytics
import app.speech.TtsManager
import org.pridara.duchinese.models.AppPreferences

/**
 * Sets up the shared preferences instance before any screen or service reads it, and the speech
 * engine that the flashcards and the dictionary speak with.
 */
class ReaderApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPreferences.initialize(this)
        Analytics.init(this)
        TtsManager.init(this)
    }
}
