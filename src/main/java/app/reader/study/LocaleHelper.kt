/*
 * Switches the app to Traditional Chinese when AppPreferences.isHskEnabledFor returns true, and to
 * Simplified Chinese otherwise. It returns the context that callers should use afterwards.
 */
package app.reader.study

import android.content.Context
import android.os.Build
import android.os.LocaleList

object LocaleHelper {
    @JvmStatic
    fun applyLocale(context: Context): Context {
        val chinese =
            if (org.pridara.duchinese.models.AppPreferences.isHskEnabledFor(context)) {
                java.util.Locale.TRADITIONAL_CHINESE
            } else {
                java.util.Locale.SIMPLIFIED_CHINESE
            }

        // On API 33 and up, LocaleManager applies the per-app locale, so the given context comes
        // back unchanged.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.getSystemService(android.app.LocaleManager::class.java).apply {
                applicationLocales = LocaleList(chinese)
            }

            context
        } else {
            java.util.Locale.setDefault(chinese)

            android.content.res.Configuration()
                .apply { setLocale(chinese) }
                .let {
                    // Below API 33 the JVM default locale changes too. API 24 and up gets a new
                    // context built from the configuration, while older versions update the
                    // existing resources in place and return the same context.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        context.createConfigurationContext(it)
                    } else {
                        @Suppress("DEPRECATION")
                        context.resources.updateConfiguration(it, context.resources.displayMetrics)

                        context
                    }
                }
        }
    }
}
