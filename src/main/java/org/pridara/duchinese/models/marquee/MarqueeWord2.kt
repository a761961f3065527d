/*
 * Holds one word with its simplified and traditional Hanzi side by side and picks between them
 * through the complex-script flag. The constructor splits the chosen script into one LexicalPart
 * per character. It also turns the time in seconds into whole milliseconds, stored as the sort
 * order. Optional lemma fields, filled by setLemma or the JSON constructor, take the place of the
 * word's own text and pinyin in the lemma getters. Serializer2 writes the same keys that the
 * JsonNode constructor reads, so a word can be stored locally and rebuilt.
 */
package org.pridara.duchinese.models.marquee

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import textlayout.LexicalPart
import org.pridara.duchinese.models.CoreWord

/**
 * Jackson uses Serializer2 here rather than reflecting over the fields, so only the keys written
 * there reach the JSON.
 */
@JsonSerialize(`using` = MarqueeWord2.Serializer2::class)
class MarqueeWord2 : BaseMarqueeWord {
    private val scHanzi: String
    /**
     * Built once in the constructor from the script chosen at that point; later changes to
     * isComplexScript do not rebuild it.
     */
    private val parts: ArrayList<LexicalPart>
    private val tcHanzi: String
    override val level: CoreWord.Level
    override val meaning: String?
    override val grammarId: String?
    override val isGrammarHighlightHidden: Boolean
    override val isSilentWord: Boolean
    val pinyin: String?

    private var timeMillis: Int = 0// time in milliseconds
    private var highlighted: Boolean = false// if highlighted or not

    private var complexScript: Boolean = false

    /**
     * Backing field for rank; marked below backs isPinned.
     */
    private var progress: Int = 0
    private var marked: Boolean = false

    /**
     * These lemma fields stay null unless setLemma or the JSON constructor sets them, and while
     * null the lemma getters fall back to the word's own text and pinyin.
     */
    private var simplifiedLemma: String? = null
    private var traditionalLemma: String? = null
    private var lemmaPinyin: String? = null
    var lemmaOffset: Int? = null
        private set

    override var isPinned: Boolean
        get() = marked
        set(isPinned) {
            marked = isPinned
        }

    override var rank: Int
        get() = progress
        set(rank) {
            progress = rank
        }

    override val isPrompted: Boolean
        get() = hasKanjiInText && hasMeaning


    override var isComplexScript: Boolean
        get() = complexScript
        set(complexScript) {
            this.complexScript = complexScript
        }


    override val isVisible: Boolean
        get() = pinyin != null


    override val segmentReading: String?
        get() = pinyin


    /**
     * Holds milliseconds: a time of 2.5f becomes 2500, and the serializer divides it back to 2.5.
     */
    override var sortOrder: Int
        get() = timeMillis
        set(sortOrder) {
            timeMillis = sortOrder
        }


    override val segments: ArrayList<LexicalPart>
        get() = parts


    override var isHighlighted: Boolean
        get() = highlighted
        set(isHighlighted) {
            highlighted = isHighlighted
        }


    override val displayText: String
        get() = lemmaText


    override val isQuizzable: Boolean
        get() = hasKanjiInText


    /**
     * With isComplexScript true and no traditional lemma this gives tcHanzi; with it false and no
     * simplified lemma it gives scHanzi.
     */
    override val lemmaText: String
        get() = if (isComplexScript) traditionalLemmaOrHanzi else simplifiedLemmaOrText


    /**
     * Removes zero-width spaces (U+200B) from the lemma pinyin, or from the word pinyin when no
     * lemma pinyin is set; the result is null only when both are null.
     */
    override val lemmaReading: String?
        get() = (lemmaPinyin ?: pinyin)?.replace("\u200B", "") ?: pinyin

    /**
     * An empty meaning counts as missing, so a word made by the five-argument constructor, which
     * passes "", gives false.
     */
    override val hasMeaning: Boolean
        get() = meaning != null && meaning != ""


    // Pinyin that parses as a number does not count
    override val hasKanjiInText: Boolean
        get() = pinyin != null && pinyin.toIntOrNull() == null


    /**
     * The check always uses the traditional form, whatever the script flag; any other word returns
     * lemmaReading, or an empty string when that is null.
     */
    override val lemmaRomajiNonNull: String
        get() {
            // Fixed readings for 一 and 不
            if ("" + '\u4e00' == traditionalLemmaOrHanzi) return "y" + '\u012b'
            return if ("" + '\u4e0d' == traditionalLemmaOrHanzi) "" + 'b' + '\u00f9' else lemmaReading ?: ""

        }


    override val readings: Array<String>
        get() {
            // Parts with a null reading are skipped, so the array can be shorter than segments.
            val readings = ArrayList<String>()
            for (part in segments) {
                if (part.reading != null) {
                    readings.add(part.reading!!)
                }
            }
            return readings.toTypedArray()
        }


    override val text: String
        get() = scHanzi


    val simplifiedText: String
        get() = text


    val simplifiedLemmaOrText: String
        get() = simplifiedLemma ?: simplifiedText


    val traditionalHanzi: String
        get() = tcHanzi


    val traditionalLemmaOrHanzi: String
        get() = traditionalLemma ?: traditionalHanzi

    constructor(scHanzi: String,
                tcHanzi: String,
                useTcHanzi: Boolean,
                pinyin: String?,
                meaning: String?,
                hskLevel: Int,
                time: Float,
                isSilent: Boolean,
                isHighlighted: Boolean,
                grammarId: String?,
                isGrammarHighlightHidden: Boolean) {
        this.scHanzi = scHanzi
        // Takes the parameters rather than the fields, so it does not depend on tcHanzi being
        // assigned yet.
        parts = buildParts(scHanzi, tcHanzi, useTcHanzi)
        this.tcHanzi = tcHanzi
        level = CoreWord.Level.fromNumber(hskLevel)
        this.meaning = meaning
        this.isGrammarHighlightHidden = isGrammarHighlightHidden
        this.grammarId = grammarId
        isSilentWord = isSilent
        this.pinyin = pinyin

        this.isHighlighted = isHighlighted
        isComplexScript = useTcHanzi

        // toInt truncates, so fractions of a millisecond are dropped.
        sortOrder = (time * 1000).toInt()
    }

    /**
     * Defaults used: empty meaning and grammarId, level 1, time 0, not silent, grammar highlight
     * not hidden.
     */
    constructor(scHanzi: String, tcHanzi: String, useTcHanzi: Boolean, pinyin: String?, isHighlighted: Boolean)
            : this(scHanzi, tcHanzi, useTcHanzi, pinyin, "", 1, 0f, false, isHighlighted, "", false) {
    }

    /**
     * Keys read without ?. must be present, because a missing key yields a null node and the call
     * on it throws. pinyin, meaning, grammarId and the four lemma keys become null when absent.
     */
    constructor(locallySerializedWord: JsonNode)
            : this(locallySerializedWord["text"].asText(),
            locallySerializedWord["tcHanzi"].asText(),
            locallySerializedWord["useComplexScript"].asBoolean(),
            locallySerializedWord["pinyin"]?.asText(),
            locallySerializedWord["meaning"]?.asText(),
            locallySerializedWord["level"].asInt(),
            locallySerializedWord["time"].asDouble().toFloat(),
            locallySerializedWord["isSilent"].asBoolean(),
            locallySerializedWord["isHighlighted"].asBoolean(),
            locallySerializedWord["grammarId"]?.asText(),
            locallySerializedWord["grammarHighlightHidden"].asBoolean()) {
        simplifiedLemma = locallySerializedWord["l"]?.asText()
        traditionalLemma = locallySerializedWord["lt"]?.asText()
        lemmaPinyin = locallySerializedWord["k"]?.asText()
        lemmaOffset = locallySerializedWord["o"]?.asInt()
    }

    /**
     * Replaces all four lemma values together; passing null for one clears it, so its getter falls
     * back to the word itself.
     */
    fun setLemma(simplifiedLemma: String?, traditionalLemma: String?, lemmaPinyin: String?, lemmaOffset: Int?) {
        this.simplifiedLemma = simplifiedLemma
        this.traditionalLemma = traditionalLemma
        this.lemmaPinyin = lemmaPinyin
        this.lemmaOffset = lemmaOffset
    }


    class Serializer2 : JsonSerializer<MarqueeWord2>() {
        /**
         * Optional values are written only when non-null, matching the keys the JsonNode
         * constructor reads with ?.; level goes out as its ordinal.
         */
        override fun serialize(value: MarqueeWord2, gen: JsonGenerator, serializers: SerializerProvider) {
            gen.writeStartObject()
            gen.writeStringField("text", value.text)
            gen.writeStringField("tcHanzi", value.traditionalHanzi)
            val pinyin = value.pinyin
            if (pinyin != null) {
                gen.writeStringField("pinyin", pinyin)
            }
            gen.writeNumberField("level", value.level.ordinal)
            gen.writeBooleanField("useComplexScript", value.isComplexScript)
            gen.writeBooleanField("grammarHighlightHidden", value.isGrammarHighlightHidden)

            val meaning = value.meaning
            if (meaning != null) {
                gen.writeStringField("meaning", meaning)
            }

            val grammarId = value.grammarId
            if (grammarId != null) {
                gen.writeStringField("grammarId", grammarId)
            }

            gen.writeBooleanField("isSilent", value.isSilentWord)
            gen.writeBooleanField("isHighlighted", value.isHighlighted)
            // Converts the stored milliseconds back to seconds, for example 2500 becomes 2.5.
            gen.writeNumberField("time", value.sortOrder / 1000f)
            if (value.simplifiedLemma != null) gen.writeStringField("l", value.simplifiedLemma)
            if (value.traditionalLemma != null) gen.writeStringField("lt", value.traditionalLemma)
            if (value.lemmaPinyin != null) gen.writeStringField("k", value.lemmaPinyin)
            if (value.lemmaOffset != null) gen.writeNumberField("o", value.lemmaOffset!!)
            gen.writeEndObject()
        }
    }

    companion object {
        /**
         * Makes one part per UTF-16 char of the chosen script. For example, strings of length 2
         * and 2 give two parts, while lengths 2 and 3 give none, which leaves segments and
         * readings empty. A surrogate pair becomes two parts.
         */
        private fun buildParts(scHanzi: String?, tcHanzi: String?, useTcHanzi: Boolean): ArrayList<LexicalPart> {
            val parts = ArrayList<LexicalPart>()

            if (tcHanzi == null || scHanzi == null || scHanzi.length != tcHanzi.length) {
                // Lengths don't match, so return no parts
                return parts
            }

            for (i in scHanzi.indices) {
                val part = LexicalPart()
                part.text = if (useTcHanzi) tcHanzi[i].toString() else scHanzi[i].toString()
                parts.add(part)
            }

            return parts
        }
    }

}
