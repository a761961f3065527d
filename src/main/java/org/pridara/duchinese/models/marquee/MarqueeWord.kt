/*
 * Builds a concrete marquee word from its surface text, lemma, two optional furigana dictionaries
 * and optional romaji overrides. The init block runs KanaConverter once to fill four segment lists
 * (furigana and romanized, for text and lemma) and, for meaningful or uttered words, two romaji
 * strings. Getters then pick between the furigana and romanized views according to isComplexScript
 * on every access. Serializer2 writes the word as JSON, and the JsonNode constructor reads the
 * same field names back, so a stored word can be rebuilt.
 */
package org.pridara.duchinese.models.marquee

import com.fasterxml.jackson.core.JsonGenerator
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.JsonSerializer
import com.fasterxml.jackson.databind.SerializerProvider
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import kana.KanaConverter
import furigana.isKana
import org.pridara.duchinese.models.CoreWord
import textlayout.LexicalPart

@JsonSerialize(using = MarqueeWord.Serializer2::class)
class MarqueeWord(
    text: String,
    meaning: String?,
    level: CoreWord.Level,
    isUttered: Boolean,
    isSilent: Boolean,
    partOfSpeech: String?,
    form: String? = null,
    lemmaKanji: String?,
    furiganaLemmaDict: Map<String, String>?,
    furiganaTextDict: Map<String, String>?,
    accent: String?,
    dictionaryId: String?,
    useComplexScript: Boolean,
    textRomajiOverride: String? = null,
    lemmaRomajiOverride: String? = null,
    highlightOffset: Int? = null,
) : BaseMarqueeWord() {

    override val text: String
    override val meaning: String?

    override val level: CoreWord.Level

    val isUttered: Boolean

    override val isSilentWord: Boolean

    /**
     * Silent words are always hidden; any other word is hidden only when it has no meaning and is
     * not uttered, e.g. meaning null with isUttered false.
     */
    val isHidden get() = isSilentWord || (!hasMeaning && !isUttered)

    val partOfSpeech: String?

    override val grammarId: String? = null

    override val isGrammarHighlightHidden: Boolean = false

    override val isHighlighted: Boolean = false

    val accent: String?

    val dictionaryId: String?

    val form: String?

    val lemmaKanji: String?

    val lemmaFuriganaDict: Map<String, String>?

    val textFuriganaDict: Map<String, String>?

    /**
     * Optional highlight offset, serialized as "o".
     */
    val highlightOffset: Int?

    override var isComplexScript: Boolean = false

    /**
     * [textFurigana] if [isComplexScript], otherwise [textSegments]
     */
    override val segments: ArrayList<LexicalPart>
        get() = if (isComplexScript) textFurigana else textSegments

    override val isPrompted get() = isQuizzable

    /**
     * Segments without a reading are dropped, so the array can be shorter than segments.
     */
    override val readings: Array<String>
        get() = segments.mapNotNull { it.reading }.toTypedArray()

    override val hasMeaning get() = meaning != null

    /**
     * A word needs a meaning and must not be silent to be quizzable; isPrompted follows this
     * value.
     */
    override val isQuizzable get() = hasMeaning && !isSilentWord

    override var rank: Int = 0

    override var isPinned: Boolean = false

    override val isVisible get() = !isHidden

    /**
     * Is true when any segment has non-empty text that is not all kana; an empty segment list
     * gives false.
     */
    override val hasKanjiInText
        get() = segments.any {
            val segmentText = it.text
            segmentText.isNotEmpty() && !segmentText.isKana()
        }

    /**
     * All four lists start empty and are replaced in init before any getter can read them.
     */
    private var textFurigana: ArrayList<LexicalPart> = ArrayList()

    private var textSegments: ArrayList<LexicalPart> = ArrayList()

    private var lemmaFurigana: ArrayList<LexicalPart> = ArrayList()

    private var lemmaSegments: ArrayList<LexicalPart> = ArrayList()

    /**
     * In complex script this returns lemmaKanji, which may be null. Otherwise it joins the lemma
     * segment texts and gives an empty string when there are no segments.
     */
    override val lemmaText: String?
        get() {
            return if (this.isComplexScript) {
                lemmaKanji
            } else {
                lemmaSegments.joinToString(separator = "") { it.text }
            }
        }

    /**
     * Complex script shows lemmaKanji, falling back to text; otherwise it shows furiganaText built
     * from text and furiganaDict.
     */
    override val displayText: String
        get() {
            return if (this.isComplexScript) {
                this.lemmaKanji ?: this.text
            } else {
                this.furiganaText
            }
        }

    /**
     * For each lemma furigana part: a kana reading contributes the part's own text, any other
     * reading contributes itself, and a null reading contributes nothing. Outside complex script
     * this is lemmaRomaji or an empty string.
     */
    override val lemmaReading: String
        get() {
            return if (this.isComplexScript) {
                lemmaFurigana.map {
                    val partReading = it.reading
                    if (partReading != null && partReading.isKana()) it.text else it.reading
                }.joinToString(separator = "") { it ?: "" }
            } else {
                lemmaRomaji ?: ""
            }
        }

    /**
     * Is assigned in init and stays null unless the word has a meaning or is uttered.
     */
    val lemmaRomaji: String?

    override val lemmaRomajiNonNull get() = this.lemmaRomaji ?: ""

    override val sortOrder: Int = -1

    val furiganaText: String get() = KanaConverter.furiganaText(text, furiganaDict)

    val textRomaji: String?

    override val segmentReading get() = reading

    /**
     * Applies the same per-part rule as lemmaReading, but to the currently selected segments.
     */
    val reading: String
        get() = segments.joinToString(separator = "") {
            (it.reading?.let { partReading -> if (partReading.isKana()) it.text else partReading }) ?: ""
        }

    /**
     * The text furigana dict if present, otherwise the lemma furigana dict.
     */
    val furiganaDict: Map<String, String>?
        get() {
            return textFuriganaDict ?: lemmaFuriganaDict
        }

    /**
     * Meaning and isUttered must be assigned before the KanaConverter calls below, because
     * hasMeaning reads meaning.
     */
    init {
        this.text = text
        this.meaning = meaning
        this.level = level
        this.isUttered = isUttered
        this.isSilentWord = isSilent
        this.partOfSpeech = partOfSpeech
        this.form = form
        this.lemmaKanji = lemmaKanji
        lemmaFuriganaDict = furiganaLemmaDict
        textFuriganaDict = furiganaTextDict
        this.accent = accent
        this.dictionaryId = dictionaryId

        this.isComplexScript = useComplexScript

        this.highlightOffset = highlightOffset

        // Use the text's own furigana dict for the text segments when one is given
        if (furiganaTextDict != null) {
            textFurigana = KanaConverter.furiganaSegments(text, furiganaTextDict).toCollection(ArrayList())
            textSegments = KanaConverter.romanizedSegments(
                hasMeaning,
                isUttered,
                furiganaTextDict,
                text,
                textRomajiOverride,
                lemmaRomajiOverride
            ).toCollection(ArrayList())

            // The lemma lists are built from lemmaKanji when present, falling back to the surface
            // text.
            lemmaFurigana = KanaConverter.furiganaSegments(lemmaKanji ?: text, furiganaLemmaDict)
                .toCollection(ArrayList())
            lemmaSegments = KanaConverter.romanizedLemmaSegments(
                hasMeaning,
                isUttered,
                lemmaKanji ?: text,
                furiganaLemmaDict,
                lemmaRomajiOverride
            ).toCollection(ArrayList())
        } else {
            textFurigana = KanaConverter.furiganaSegments(text, furiganaLemmaDict).toCollection(ArrayList())
            textSegments = KanaConverter.romanizedSegments(
                hasMeaning,
                isUttered,
                furiganaLemmaDict,
                text,
                textRomajiOverride,
                lemmaRomajiOverride
            ).toCollection(ArrayList())

            lemmaFurigana = KanaConverter.furiganaSegments(lemmaKanji ?: text, furiganaLemmaDict)
                .toCollection(ArrayList())
            lemmaSegments = KanaConverter.romanizedLemmaSegments(
                hasMeaning,
                isUttered,
                lemmaKanji ?: text,
                furiganaLemmaDict,
                lemmaRomajiOverride
            ).toCollection(ArrayList())
        }

        // Empty override strings count as absent. textRomaji prefers the text override, then the
        // lemma override, then the joined readings of textSegments. For example, with an empty
        // textRomajiOverride and a non-empty lemmaRomajiOverride, toRomaji of the lemma override
        // is used.
        if (hasMeaning || isUttered) {
            textRomaji = if (!textRomajiOverride.isNullOrEmpty())
                KanaConverter.toRomaji(textRomajiOverride)
            else
                when {
                    !lemmaRomajiOverride.isNullOrEmpty() -> KanaConverter.toRomaji(lemmaRomajiOverride)
                    else -> textSegments.mapNotNull { it.reading }.joinToString(separator = "")
                }

            // lemmaRomaji prefers the lemma override and otherwise joins the lemma segment
            // readings, skipping null ones.
            lemmaRomaji = if (!lemmaRomajiOverride.isNullOrEmpty())
                KanaConverter.toRomaji(lemmaRomajiOverride)
            else
                lemmaSegments.mapNotNull { it.reading }.joinToString(separator = "")
        } else {
            this.textRomaji = null
            lemmaRomaji = null
        }
    }

    /**
     * Optional fields are omitted when null, while grammarId, grammarHighlightHidden, isSilent,
     * isUttered and useComplexScript are always written. Level is written as its enum ordinal,
     * which the JsonNode constructor turns back through fromNumber.
     */
    class Serializer2 : JsonSerializer<MarqueeWord>() {
        override fun serialize(
            value: MarqueeWord,
            gen: JsonGenerator,
            serializers: SerializerProvider
        ) {
            gen.writeStartObject()
            gen.writeStringField("text", value.text)
            value.meaning?.let { gen.writeStringField("meaning", it) }
            gen.writeNumberField("level", value.level.ordinal)
            gen.writeStringField("grammarId", value.grammarId)
            gen.writeBooleanField("grammarHighlightHidden", value.isGrammarHighlightHidden)
            gen.writeBooleanField("isSilent", value.isSilentWord)
            gen.writeBooleanField("isUttered", value.isUttered)
            value.partOfSpeech?.let { gen.writeStringField("partOfSpeech", it) }
            value.lemmaKanji?.let { gen.writeStringField("lemmaKanji", it) }
            value.lemmaFuriganaDict?.let { gen.writeObjectField("furiganaLemmaDict", it) }
            value.textFuriganaDict?.let { gen.writeObjectField("furiganaTextDict", it) }
            value.accent?.let { gen.writeStringField("accent", it) }
            value.dictionaryId?.let { gen.writeStringField("dictionaryId", it) }
            gen.writeBooleanField("useComplexScript", value.isComplexScript)
            // The computed romaji are stored under the same names the JsonNode constructor reads
            // as overrides, so a reloaded word reuses them instead of deriving them from segments.
            value.textRomaji?.let { gen.writeStringField("textRomaji", it) }
            value.lemmaRomaji?.let { gen.writeStringField("lemmaRomaji", it) }
            value.form?.let { gen.writeStringField("form", it) }
            value.highlightOffset?.let { gen.writeNumberField("o", it) }
            gen.writeEndObject()
        }
    }

    /**
     * Returns true whenever form is non-null, even if empty, and ignores grammarId.
     */
    override fun hasGrammarId(): Boolean {
        return form != null
    }

    /**
     * The text field must be present, since asText is called on it without a null check. A missing
     * level becomes fromNumber(0), missing booleans become false, and furigana dictionaries are
     * rebuilt from object fields with each value read through asText.
     */
    constructor(locallySerializedWord: JsonNode) : this(
        text = locallySerializedWord["text"].asText(),
        meaning = locallySerializedWord["meaning"]?.asText(),
        level = CoreWord.Level.fromNumber(locallySerializedWord["level"]?.asInt() ?: 0),
        isUttered = locallySerializedWord["isUttered"]?.asBoolean() ?: false,
        isSilent = locallySerializedWord["isSilent"]?.asBoolean() ?: false,
        partOfSpeech = locallySerializedWord["partOfSpeech"]?.asText(),
        form = locallySerializedWord["form"]?.asText(),
        lemmaKanji = locallySerializedWord["lemmaKanji"]?.asText(),
        furiganaLemmaDict = locallySerializedWord["furiganaLemmaDict"]?.fields()?.asSequence()
            ?.associate { it.key to it.value.asText() },
        furiganaTextDict = locallySerializedWord["furiganaTextDict"]?.fields()?.asSequence()
            ?.associate { it.key to it.value.asText() },
        accent = locallySerializedWord["accent"]?.asText(),
        dictionaryId = locallySerializedWord["dictionaryId"]?.asText(),
        useComplexScript = locallySerializedWord["useComplexScript"]?.asBoolean() == true,
        textRomajiOverride = locallySerializedWord["textRomaji"]?.asText(),
        lemmaRomajiOverride = locallySerializedWord["lemmaRomaji"]?.asText(),
        highlightOffset = locallySerializedWord["o"]?.asInt(),
    )
}
