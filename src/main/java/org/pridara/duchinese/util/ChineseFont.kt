/*
 * Maps each font choice to a localized name, a download URL and a file path under the app's files
 * directory, and decides which font can actually be used. loadTypeface first asks
 * getAvailableFont, which falls back to SYSTEM for users who are not subscribed or when the font
 * file is missing. Otherwise it loads the file at getFilePath, and deletes that file if it cannot
 * be loaded.
 */
package org.pridara.duchinese.util

import android.content.Context
import android.graphics.Typeface
import app.content2.fontBaseUrl
import org.pridara.duchinese.R
import org.pridara.duchinese.models.UserManager
import java.io.File
import java.net.URL

enum class ChineseFont {
    SYSTEM, HEITI, SONGTI, KAITI, GOTHIC, MINCHO, KAISHO;

    /**
     * HEITI and SONGTI files end in .otf; every other value, SYSTEM included, uses .ttf.
     */
    private val fileExtension: String
        get() = when(this) {
            HEITI, SONGTI -> "otf"
            else -> "ttf"
        }

    /**
     * useComplexScript chooses the -tc over the -sc file only for the three Chinese families; the
     * Japanese ones ignore it. SYSTEM yields an empty name.
     */
    fun getFileName(useComplexScript: Boolean): String {
        return when (this) {
            HEITI -> {
                if (useComplexScript) {
                    "heiti-tc"
                } else {
                    "heiti-sc"
                }
            }
            SONGTI -> {
                if (useComplexScript) {
                    "songti-tc"
                } else {
                    "songti-sc"
                }
            }
            KAITI -> {
                if (useComplexScript) {
                    "kaiti-tc"
                } else {
                    "kaiti-sc"
                }
            }
            GOTHIC -> "gothic-ja"
            MINCHO -> "mincho-ja"
            KAISHO -> "kaisho-ja"
            else -> ""
        }
    }

    /**
     * A subscribed user keeps this font only if its file for the chosen script is already on disk.
     */
    fun getAvailableFont(context: Context, useComplexScript: Boolean): ChineseFont {
        return if (!UserManager.isSubscribed(context))
            SYSTEM
        else when (this) {
            SYSTEM -> SYSTEM
            else -> {
                val path = getFilePath(context, useComplexScript)
                if (File(path).exists()) {
                    this
                } else {
                    SYSTEM
                }
            }
        }
    }

    fun getDisplayName(context: Context): String {
        return when (this) {
            HEITI -> context.getString(R.string.chinese_font_heiti)
            SONGTI -> context.getString(R.string.chinese_font_songti)
            KAITI -> context.getString(R.string.chinese_font_kaiti)
            GOTHIC -> context.getString(R.string.japanese_font_gothic)
            MINCHO -> context.getString(R.string.japanese_font_mincho)
            KAISHO -> context.getString(R.string.japanese_font_kaisho)
            else -> context.getString(R.string.chinese_font_system)
        }
    }

    /**
     * Example: HEITI with useComplexScript true gives <filesDir>/fonts/heiti-tc.otf, the same path
     * FontDownloader installs to.
     */
    fun getFilePath(context: Context, useComplexScript: Boolean): String {
        return "${getFontsDirectory(context)}${File.separator}${getFileName(useComplexScript)}.$fileExtension"
    }

    fun loadTypeface(context: Context, useComplexScript: Boolean): Typeface {
        if (getAvailableFont(context, useComplexScript) == SYSTEM) {
            return Typeface.DEFAULT
        }
        val path = getFilePath(context, useComplexScript)
        val file = File(path)
        return try {
            Typeface.createFromFile(file)
        } catch (ex: Exception) {
            // The font could not be loaded, so delete the file
            // and return the system font.
            file.delete()
            Typeface.DEFAULT
        }
    }

    fun getDownloadUrl(useComplexScript: Boolean): URL {
        // Nothing is inserted between the base URL and the name, so a KAITI request without
        // complex script ends in kaiti-sc.zip.
        return URL(fontBaseUrl() + getFileName(useComplexScript) + ".zip")
    }

    companion object {
        /**
         * Shared by getFilePath and FontDownloader so both agree on the folder; the result has no
         * trailing separator.
         */
        fun getFontsDirectory(context: Context): String {
            return "${context.filesDir.absolutePath}${File.separator}fonts"
        }
    }
}
