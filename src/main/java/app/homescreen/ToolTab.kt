/*
 * Describes three tool tabs and maps each tab, together with its focus or selection state, to
 * colors, an icon and a label from app resources. GRAMMAR gets the "first" color set, while INFO
 * and SAVE share the "second" set. Callers must pass a Context for every color and drawable
 * lookup.
 */
package app.homescreen

import android.content.Context
import android.graphics.drawable.Drawable
import app.R
import androidx.core.content.ContextCompat.getColor
import androidx.core.content.ContextCompat.getDrawable

enum class ToolTab {
    GRAMMAR, INFO, SAVE;

    /**
     * Picks the focused or unfocused branch first and then the tab; for example, INFO unfocused
     * gives background_tab_second.
     */
    fun backgroundColor(context: Context, isFocused: Boolean): Int = when (isFocused) {
        true -> when (this) {
            GRAMMAR -> getColor(context, R.color.background_tab_focused_first)
            INFO,
            SAVE,
            -> getColor(context, R.color.background_tab_focused_second)
        }
        false -> when (this) {
            GRAMMAR -> getColor(context, R.color.background_tab_first)
            INFO,
            SAVE,
            -> getColor(context, R.color.background_tab_second)
        }
    }

    fun textColor(context: Context, isFocused: Boolean): Int = when (isFocused) {
        true -> when (this) {
            GRAMMAR -> getColor(context, R.color.text_tab_focused_first)
            INFO,
            SAVE,
            -> getColor(context, R.color.text_tab_focused_second)
        }
        false -> when (this) {
            GRAMMAR -> getColor(context, R.color.text_tab_first)
            INFO,
            SAVE,
            -> getColor(context, R.color.text_tab_second)
        }
    }

    /**
     * Only SAVE depends on isSelected, choosing the filled or empty bookmark; each !! throws if
     * getDrawable returns null.
     */
    fun loadIcon(context: Context, isSelected: Boolean): Drawable = when (this) {
        GRAMMAR -> getDrawable(context, R.drawable.ic_ruler)!!
        INFO -> getDrawable(context, R.drawable.ic_icon_dictionary)!!
        SAVE ->
            if (isSelected) {
                getDrawable(context, R.drawable.bookmark_fill)!!
            } else {
                getDrawable(context, R.drawable.bookmark_empty)!!
            }
    }

    /**
     * The result is the same for every tab; only focus decides the tint.
     */
    fun iconTint(context: Context, isFocused: Boolean): Int = when (isFocused) {
        true -> getColor(context, R.color.tab_icon_tint_focused)
        false -> getColor(context, R.color.tab_icon_tint)
    }

    /**
     * Labels are fixed English strings, not resources, and isSaved only matters for SAVE.
     */
    fun label(isSaved: Boolean): String = when (this) {
        GRAMMAR -> "Grammar"
        INFO -> "Dictionary"
        SAVE -> if (isSaved) "Saved" else "Save"
    }
}
