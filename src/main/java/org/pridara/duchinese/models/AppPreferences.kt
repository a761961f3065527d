/*
 * Stores the reader's display settings in the app's private SharedPreferences and reads them back.
 * One instance is created by initialize and fetched with requireInstance; it keeps the
 * character-set and reading-mode strings and caches whether each equals its enabled value.
 * ReleaseFlags.isStable() decides which of those two strings backs the HSK switch. The companion's
 * static helpers take a nullable Context and return a fixed default when it is null. They write
 * only when the new value differs from the stored one, and some of them log the change to
 * Analytics.
 */
package org.pridara.duchinese.models

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import app.content2.Analytics
import app.resources.ReleaseFlags
import app.reader.study.LocaleHelper
import app.lessons.RepeatMode
import org.pridara.duchinese.R
import org.pridara.duchinese.ui.views.marquee.TransliterationMode
import org.pridara.duchinese.util.ChineseFont

/**
 * The constructor is private, so the only instance comes from initialize. That instance keeps the
 * Context passed there and uses it again whenever setReadingModePreference applies the locale.
 */
class AppPreferences private constructor(private val context: Context) {

    /**
     * This store is opened through createPreferences, whose file name is the one
     * PreferenceManager.getDefaultSharedPreferences uses. The instance methods and the companion
     * helpers therefore read and write one store.
     */
    private val preferences = createPreferences(context)

    /**
     * Null until first read. After that it holds whether the stored character-set string is
     * exactly "1", and it changes only through setCharacterSetPreference.
     */
    private var cachedCharacterSetEnabled: Boolean? = null
    /**
     * Same scheme as the field above, for the reading-mode string; it is updated only by
     * setReadingModePreference.
     */
    private var cachedReadingModeEnabled: Boolean? = null

    /**
     * Stable builds answer from the character-set setting and all other builds from the
     * reading-mode setting. isHskEnabledFor makes the same choice without the instance or its
     * cache.
     */
    fun isHskEnabled(): Boolean {
        return if (ReleaseFlags.isStable()) {
            isCharacterSetEnabled()
        } else {
            isReadingModeEnabled()
        }
    }

    /**
     * Compares the stored string with "1" once and serves the cached result afterwards. A missing
     * key reads as "0" and gives false, as does any other string such as "2".
     */
    fun isReadingModeEnabled(): Boolean {
        if (cachedReadingModeEnabled == null) {
            cachedReadingModeEnabled = READING_MODE_ENABLED_VALUE == getReadingModePreference()
        }
        return cachedReadingModeEnabled!!
    }

    /**
     * Uses the same lazy caching as isReadingModeEnabled, applied to the character-set key.
     */
    fun isCharacterSetEnabled(): Boolean {
        if (cachedCharacterSetEnabled == null) {
            cachedCharacterSetEnabled = CHARACTER_SET_ENABLED_VALUE == getCharacterSetPreference()
        }
        return cachedCharacterSetEnabled!!
    }

    /**
     * Returns the raw stored string, or "0" when the key is absent. It always reads the store and
     * ignores the cache.
     */
    fun getCharacterSetPreference(): String? {
        return preferences.getString(PREF_KEY_CHARACTER_SET, DISABLED_VALUE)
    }

    fun getReadingModePreference(): String? {
        return preferences.getString(PREF_KEY_READING_MODE, DISABLED_VALUE)
    }

    /**
     * Writes only when the value differs from what is stored but refreshes the cache on every
     * call, so passing "1" twice gives one write and a cache of true. apply() updates the
     * in-memory map at once and saves to disk in the background.
     */
    fun setCharacterSetPreference(value: String) {
        val enabled = CHARACTER_SET_ENABLED_VALUE == value
        if (value != getCharacterSetPreference()) {
            preferences.edit().putString(PREF_KEY_CHARACTER_SET, value).apply()
        }
        this.cachedCharacterSetEnabled = enabled
    }

    /**
     * Counterpart of isHskEnabled: the value goes to the key that isHskEnabled reads in the same
     * build type.
     */
    fun setCharacterSetMode(value: String) {
        if (ReleaseFlags.isStable()) {
            setCharacterSetPreference(value)
        } else {
            setReadingModePreference(value)
        }
    }

    /**
     * Writes the string only when it changes, but it sets the cache and calls
     * LocaleHelper.applyLocale with the held Context on every call, even when nothing was written.
     */
    fun setReadingModePreference(value: String) {
        if (value != getReadingModePreference()) {
            val editor = preferences.edit()
            editor.putString(PREF_KEY_READING_MODE, value)
            editor.apply()
        }
        this.cachedReadingModeEnabled = READING_MODE_ENABLED_VALUE == value
        LocaleHelper.applyLocale(context)
    }

    companion object {
        /**
         * Set once by initialize and never cleared.
         */
        private var instance: AppPreferences? = null

        /**
         * Throws IllegalStateException until initialize has run, so initialize must come before
         * any call to this method.
         */
        @JvmStatic
        fun requireInstance(): AppPreferences {
            return instance ?: throw IllegalStateException("Preference Manager Singleton not initialized")
        }

        /**
         * Synchronized so that concurrent first calls create at most one instance. Later calls
         * keep the first instance and ignore the new Context.
         */
        @Synchronized
        fun initialize(context: Context) {
            if (instance == null) {
                instance = AppPreferences(context)
            }
        }

        /**
         * Appends "_preferences" to the package name. getRepeatMode and setRepeatMode also open
         * the store this way rather than through PreferenceManager.
         */
        private fun createPreferences(context: Context): SharedPreferences {
            return context.getSharedPreferences(context.packageName + "_preferences", Context.MODE_PRIVATE)
        }

        /**
         * Static variant that reads the stored string on every call and bypasses the instance
         * cache. An absent key defaults to "0" and so gives false.
         */
        fun isHskEnabledFor(context: Context): Boolean {
            return if (ReleaseFlags.isStable()) {
                PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_CHARACTER_SET, DISABLED_VALUE) == CHARACTER_SET_ENABLED_VALUE
            } else {
                PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_KEY_READING_MODE, DISABLED_VALUE) == READING_MODE_ENABLED_VALUE
            }
        }

        /**
         * Reads the stored ordinal, 0 when absent, and indexes ChineseFont.values() with it, so 0
         * maps to the first constant. An ordinal outside the enum's range makes the lookup throw.
         */
        @JvmStatic
        fun getCharacterSet(context: Context): ChineseFont {
            val characterSetPreference = context.getString(R.string.settings_key_character_set)
            val characterSet = PreferenceManager.getDefaultSharedPreferences(context).getInt(characterSetPreference, 0)
            return ChineseFont.values()[characterSet]
        }

        /**
         * Does nothing for a null context or an unchanged font. Otherwise it stores value.ordinal,
         * which getCharacterSet turns back into the constant, and logs the new font to Analytics.
         */
        @JvmStatic
        fun setCharacterSet(context: Context?, value: ChineseFont) {
            if (context != null && value != getCharacterSet(context)) {
                val characterSetPreference = context.getString(R.string.settings_key_character_set)
                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(characterSetPreference, value.ordinal).apply()
                Analytics.logFontFamily(value)
            }
        }

        /**
         * Gives 3 both when the context is null and when nothing is stored.
         */
        @JvmStatic
        fun getFontSize(context: Context?): Int {
            return if (context == null) {
                3
            } else {
                val fontSizePreference = context.getString(R.string.settings_key_font_size)
                PreferenceManager.getDefaultSharedPreferences(context).getInt(fontSizePreference, 3)
            }
        }

        /**
         * Skips the write when size equals the current value, including the default 3 when the key
         * is absent. No Analytics event is sent.
         */
        fun setFontSize(context: Context?, size: Int) {
            if (context != null && size != getFontSize(context)) {
                val fontSizePreference = context.getString(R.string.settings_key_font_size)
                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(fontSizePreference, size).apply()
            }
        }

        /**
         * Works like getFontSize but uses its own resource key and a default of 1.
         */
        @JvmStatic
        fun getSecondaryFontSize(context: Context?): Int {
            return if (context == null) {
                1
            } else {
                val fontSizePreference = context.getString(R.string.settings_key_secondary_font_size)
                PreferenceManager.getDefaultSharedPreferences(context).getInt(fontSizePreference, 1)
            }
        }

        fun setSecondaryFontSize(context: Context?, size: Int) {
            if (context != null && size != getSecondaryFontSize(context)) {
                val fontSizePreference = context.getString(R.string.settings_key_secondary_font_size)
                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(fontSizePreference, size).apply()
            }
        }

        /**
         * Stores the mode as an int ordinal with default 0 and converts it with
         * TransliterationMode.fromOrdinal.
         */
        @JvmStatic
        fun getTextDisplayMode(context: Context): TransliterationMode {
            val transliterationPreference = context.getString(R.string.settings_key_display_mode)
            val transliterationMode = PreferenceManager.getDefaultSharedPreferences(context).getInt(transliterationPreference, 0)
            return TransliterationMode.fromOrdinal(transliterationMode)
        }

        /**
         * Writes and logs to Analytics only when the mode differs from the one that
         * getTextDisplayMode reads back.
         */
        @JvmStatic
        fun setTextDisplayMode(context: Context?, value: TransliterationMode) {
            if (context != null && value != getTextDisplayMode(context)) {
                val transliterationPreference = context.getString(R.string.settings_key_display_mode)
                PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(transliterationPreference, value.ordinal).apply()
                Analytics.logTransliterationMode(value)
            }
        }

        /**
         * Reads the boolean under the settings_key_only_show_unusual_transliteration resource key.
         * A null context and an absent key both give true.
         */
        @JvmStatic
        fun isTransliterationEnabled(context: Context?): Boolean {
            return if (context == null) {
                true
            } else {
                val autoTransliterationPreference = context.getString(R.string.settings_key_only_show_unusual_transliteration)
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(autoTransliterationPreference, true)
            }
        }

        /**
         * On a change, stores the flag under the same key that isTransliterationEnabled reads and
         * logs it with Analytics.logDifficultCharactersOnly.
         */
        @JvmStatic
        fun setTransliterationEnabled(context: Context?, isAutoTransliterationEnabled: Boolean) {
            if (context != null && isAutoTransliterationEnabled != isTransliterationEnabled(context)) {
                val autoTransliterationPreference = context.getString(R.string.settings_key_only_show_unusual_transliteration)
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(autoTransliterationPreference, isAutoTransliterationEnabled).apply()
                Analytics.logDifficultCharactersOnly(isAutoTransliterationEnabled)
            }
        }

        /**
         * Defaults to false, so translations show unless true has been stored.
         */
        @JvmStatic
        fun isSentenceTranslationHidden(context: Context?): Boolean {
            return if (context == null) {
                false
            } else {
                val translationPreference = context.getString(R.string.settings_key_hide_translation)
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(translationPreference, false)
            }
        }

        /**
         * Unlike the other boolean setters that log, this one sends nothing to Analytics.
         */
        @JvmStatic
        fun setSentenceTranslationHidden(context: Context?, isSentenceTranslationHidden: Boolean) {
            if (context != null && isSentenceTranslationHidden != isSentenceTranslationHidden(context)) {
                val translationPreference = context.getString(R.string.settings_key_hide_translation)
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(translationPreference, isSentenceTranslationHidden).apply()
            }
        }

        /**
         * Defaults to true for a null context or an absent key. The setter below logs nothing.
         */
        fun isResultTipsShown(context: Context?): Boolean {
            return if (context == null) {
                true
            } else {
                val resultTipsPreference = context.getString(R.string.settings_key_show_result_tips)
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(resultTipsPreference, true)
            }
        }

        fun setResultTipsShown(context: Context?, shouldShowResultTips: Boolean) {
            if (context != null && shouldShowResultTips != isResultTipsShown(context)) {
                val resultTipsPreference = context.getString(R.string.settings_key_show_result_tips)
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(resultTipsPreference, shouldShowResultTips).apply()
            }
        }

        /**
         * Defaults to true, and setGrammarHighlightShown logs each change.
         */
        @JvmStatic
        fun isGrammarHighlightShown(context: Context?): Boolean {
            return if (context == null) {
                true
            } else {
                val grammarHighlightPreference = context.getString(R.string.settings_key_show_grammar_highlight)
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(grammarHighlightPreference, true)
            }
        }

        @JvmStatic
        fun setGrammarHighlightShown(context: Context?, isGrammarHighlightShown: Boolean) {
            if (context != null && isGrammarHighlightShown != isGrammarHighlightShown(context)) {
                val grammarHighlightPreference = context.getString(R.string.settings_key_show_grammar_highlight)
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(grammarHighlightPreference, isGrammarHighlightShown).apply()
                Analytics.logShowGrammarHighlight(isGrammarHighlightShown)
            }
        }

        /**
         * Defaults to false, the opposite of most boolean settings here, so the underline stays
         * off until it is turned on.
         */
        @JvmStatic
        fun isHskUnderlineShown(context: Context?): Boolean {
            return if (context == null) {
                false
            } else {
                val hskUnderlinePreference = context.getString(R.string.settings_key_show_hsk_underline)
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(hskUnderlinePreference, false)
            }
        }

        @JvmStatic
        fun setHskUnderlineShown(context: Context?, isHskUnderlineShown: Boolean) {
            if (context != null && isHskUnderlineShown != isHskUnderlineShown(context)) {
                val hskUnderlinePreference = context.getString(R.string.settings_key_show_hsk_underline)
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(hskUnderlinePreference, isHskUnderlineShown).apply()
                Analytics.logShowHskUnderline(isHskUnderlineShown)
            }
        }

        /**
         * Reads under the settings_key_show_transliteration resource key with a default of true.
         * setPinyinShown logs changes through Analytics.logShowTransliteration.
         */
        @JvmStatic
        fun isPinyinShown(context: Context?): Boolean {
            return if (context == null) {
                true
            } else {
                val pinyinPreference = context.getString(R.string.settings_key_show_transliteration)
                PreferenceManager.getDefaultSharedPreferences(context).getBoolean(pinyinPreference, true)
            }
        }

        @JvmStatic
        fun setPinyinShown(context: Context?, isPinyinShown: Boolean) {
            if (context != null && isPinyinShown != isPinyinShown(context)) {
                val pinyinPreference = context.getString(R.string.settings_key_show_transliteration)
                PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(pinyinPreference, isPinyinShown).apply()
                Analytics.logShowTransliteration(isPinyinShown)
            }
        }

        /**
         * Reads the literal repeat_mode key through createPreferences, with a default ordinal of
         * 0, and converts it with RepeatMode.fromOrdinal.
         */
        @JvmStatic
        fun getRepeatMode(context: Context): RepeatMode {
            val repeatMode = createPreferences(context).getInt(PREF_KEY_REPEAT_MODE, 0)
            return RepeatMode.fromOrdinal(repeatMode)
        }

        /**
         * Stores the ordinal only when it changes and sends no Analytics event.
         */
        @JvmStatic
        fun setRepeatMode(context: Context?, value: RepeatMode) {
            if (context != null && value != getRepeatMode(context)) {
                createPreferences(context).edit().putInt(PREF_KEY_REPEAT_MODE, value.ordinal).apply()
            }
        }

        /**
         * These keys are literals, while most other settings take their keys from string
         * resources.
         */
        private const val PREF_KEY_CHARACTER_SET = "pref_key_character_set"
        private const val PREF_KEY_READING_MODE = "pref_key_reading_mode"

        /**
         * Both enabled values are "1" and the shared default is "0", so a key that was never
         * written reads as disabled.
         */
        private const val DISABLED_VALUE = "0"
        private const val CHARACTER_SET_ENABLED_VALUE = "1"
        private const val READING_MODE_ENABLED_VALUE = "1"
        private const val PREF_KEY_REPEAT_MODE = "repeat_mode"
    }

}
