/*
 * Maps single characters to a CoreWord level loaded from a bundled CSV asset, then rates whole
 * texts with that map. The constructor reads the file once. ReleaseFlags.isStable() picks both the
 * asset and the rating rule that getLevelOfText applies.
 */
package org.pridara.duchinese.models

import android.content.Context
import app.resources.ReleaseFlags
import org.pridara.duchinese.models.CoreWord.Level as CoreWordLevel

class CharacterLevelLookup(context: Context) {

    private val levels: Map<Char, CoreWordLevel> = loadLevels(context)

    private fun getLevelFileName(): String {
        return if (ReleaseFlags.isStable()) {
            "hsk_chars.csv"
        } else {
            "jlpt_chars.csv"
        }
    }

    private fun loadLevels(context: Context): Map<Char, CoreWordLevel> {
        val data = HashMap<Char, CoreWordLevel>()

        val fileName = getLevelFileName()
        // forEachLine closes the reader when it finishes. A later line for the same character
        // overwrites an earlier one.
        context.assets.open(fileName).bufferedReader().forEachLine { line ->
            parseLevelLine(data, line)
        }
        return data
    }

    /**
     * Expects "character,number" lines. A first field that is not exactly one char, or a missing
     * or non-numeric second field, throws and aborts construction.
     */
    private fun parseLevelLine(
        data: MutableMap<Char, CoreWordLevel>,
        line: String
    ) {
        val split = line.split(',')

        val character = split[0].toCharArray().single()
        val level = CoreWordLevel.fromNumber(split[1].toInt())
        data[character] = level
    }

    /**
     * Keeps the highest rank seen, so empty text stays UNKNOWN. Any character missing from the
     * table, spaces included, resets the result to NONE. A later known character replaces NONE
     * only if its rank is greater.
     */
    private fun levelOfTextByCharacters(text: String): CoreWordLevel {
        var level = CoreWordLevel.UNKNOWN
        text.forEach { character ->
            val characterLevel = levels[character]
            level = if (characterLevel == null) {
                CoreWordLevel.NONE
            } else if (characterLevel.rank > level.rank) {
                characterLevel
            } else {
                level
            }
        }
        return level
    }

    /**
     * Considers only chars in the Han block and keeps the smallest level by natural ordering; the
     * first such char replaces UNKNOWN. A Han char missing from the table resets the result to
     * NONE.
     */
    private fun levelOfTextInRange(text: String): CoreWordLevel {
        var level = CoreWordLevel.UNKNOWN
        // CJK Unified Ideographs block
        val hanRange = '\u4E00'..'\u9FFF'
        text.forEach { character ->
            if (character in hanRange) {
                val characterLevel = levels[character]
                level = if (characterLevel == null) {
                    CoreWordLevel.NONE
                } else if (characterLevel < level || level == CoreWordLevel.UNKNOWN) {
                    characterLevel
                } else {
                    level
                }
            }
        }
        return level
    }

    fun getLevelOfText(text: String): CoreWordLevel {
        return if (ReleaseFlags.isStable()) {
            levelOfTextByCharacters(text)
        } else {
            levelOfTextInRange(text)
        }
    }

    companion object

}
