@file:JvmName("DictionaryServiceFactory")

package app.reader.study

import android.content.Context
import org.pridara.duchinese.models.AppPreferences
import org.pridara.duchinese.ui.views.dictionary.DictionaryActivity

// Factory functions for creating dictionary services

/**
 * Create a dictionary lookup service for an activity
 */
fun DictionaryActivity.createDictionaryServiceForActivity(): DictionaryLookup {
    // The character-set preference is read once here, so a later change only applies to newly
    // created lookups.
    return DictionaryLookupImpl(this, AppPreferences.requireInstance().isCharacterSetEnabled())
}

/**
 * Create a dictionary lookup service for a context
 */
fun createDictionaryService(context: Context): DictionaryLookup {
    // Takes the same one-time preference snapshot as the activity variant.
    return DictionaryLookupImpl(context, AppPreferences.requireInstance().isCharacterSetEnabled())
}
