package org.pridara.duchinese

import android.app.Application
import app.content2.Analytics
import org.pridara.duchinese.models.AppPreferences

/**
 * Sets up the shared preferences instance before any screen or service reads it.
 */
class ReaderApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppPreferences.initialize(this)
        Analytics.init(this)
    }
}
