package db

import app.resources.ReleaseFlags
import android.os.AsyncTask
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.annotation.JsonDeserialize
import com.fasterxml.jackson.databind.annotation.JsonSerialize
import java.io.IOException
import java.lang.ref.WeakReference
import org.pridara.duchinese.models.MarqueeDocumentDeserializer
import org.pridara.duchinese.models.MarqueeDocumentSerializer
import org.pridara.duchinese.models.marquee.BaseMarqueeWord
import org.pridara.duchinese.models.marquee.MarqueeWord2
import org.pridara.duchinese.models.marquee.MarqueeWordDeserializer
import org.pridara.duchinese.models.marquee.MarqueeWordSerializer
import org.pridara.duchinese.util.Range
import app.content2.objectReader

/**
 * MarqueeDocument
 * A MarqueeDocument holds the marquee words of a document with their timing information,
 * together with the sentence boundaries and the sentence translations.
 */
@JsonDeserialize(using = MarqueeDocumentDeserializer::class)
@JsonSerialize(using = MarqueeDocumentSerializer::class)
class MarqueeDocument(
    @JsonDeserialize(contentUsing = MarqueeWordDeserializer::class)
    @JsonSerialize(contentUsing = MarqueeWordSerializer::class)
    @JvmField var marqueeWords: ArrayList<BaseMarqueeWord>,
    /**
     * The index of the first word of each sentence.
     */
    var sentenceIndices: ArrayList<Int>,
    var sentenceTranslations: ArrayList<String>,
) {

    /**
     * Never assigned by parseCrd, so reading these before something else sets them throws.
     */
    lateinit var identifier: String
    lateinit var title: String
    lateinit var level: String

    private var wordsNode: JsonNode? = null

    private var syllableTimes: List<Float>? = null

    private var complexScript = false

    private constructor(useComplexScript: Boolean) : this(
        ArrayList(),
        ArrayList(),
        ArrayList(),
    ) {
        complexScript = useComplexScript
    }

    /**
     * The result is a view of marqueeWords. An out-of-range index gives an empty list.
     */
    fun getWordsInSentence(wordIndex: Int): List<BaseMarqueeWord> {
        val range = getSentenceRange(wordIndex)
        return marqueeWords.subList(range.start, range.end)
    }

    /**
     * Already built words keep their script until rebuildWords runs.
     */
    fun setUseComplexScript(useComplexScript: Boolean) {
        complexScript = useComplexScript
    }

    /**
     * Only valid after a successful parseCrd, because wordsNode is null until then and buildWords
     * dereferences it.
     */
    fun rebuildWords() {
        marqueeWords = buildWords(wordsNode, syllableTimes, complexScript)
    }

    /**
     * Counts only characters in U+4E00..U+9FFF, so ideographs outside that block are not counted.
     */
    fun countHanzi(): Int {
        return marqueeWords.map { it.text }.fold(0) { total, next ->
            total + next.filter { it.toString().matches("[\u4e00-\u9fff]".toRegex()) }
                .count()
        }
    }

    /**
     * @return the last word of the document whose isVisible is set, or null if there is none
     */
    private fun findLastSentenceEndWord(): BaseMarqueeWord? {
        val iter: ListIterator<BaseMarqueeWord> = marqueeWords.listIterator(marqueeWords.size)
        while (iter.hasPrevious()) {
            val word = iter.previous()
            if (word.isVisible) {
                return word
            }
        }
        return null
    }

    val lastSentenceEndIndex: Int
        get() {
            val lastWord = findLastSentenceEndWord() ?: return -1
            return marqueeWords.indexOf(lastWord)
        }

    /**
     * Finds the words of this document that match any of the given words and returns their ranges.
     */
    fun matchWords(words: List<String>): List<Range> {
        val foundRanges: MutableList<Range> = ArrayList()
        val wordCount = marqueeWords.size
        for (i in 0 until wordCount) {
            val marqueeWord = marqueeWords[i]
            for (sampleText in words) {
                // Each word yields at most one single-word range. The break stops at the first
                // sample that matches, and when neither flag is set nothing matches.
                val matched = if (ReleaseFlags.isStable) {
                    marqueeWord.text == sampleText || marqueeWord.asZhMarqueeWord().traditionalHanzi == sampleText
                } else if (ReleaseFlags.isBeta) {
                    marqueeWord.text == sampleText
                } else {
                    false
                }
                if (matched) {
                    val range = Range(i, i + 1)
                    foundRanges.add(range)
                    break
                }
            }
        }
        return foundRanges
    }

    fun getWordDisplayText(wordIndex: Int): String {
        // When complexScript is false this goes through getWordTextJa, which throws when
        // ReleaseFlags.isBeta.
        return if (complexScript) getWordTextZh(wordIndex) else getWordTextJa(wordIndex)
    }

    fun getSentenceTranslation(wordIndex: Int): String {
        if (wordIndex < 0 || wordIndex >= marqueeWords.size) {
            return ""
        }

        // The loop starts at 1 to skip the leading 0, so translation n belongs to the sentence
        // starting at sentenceIndices[n]. With indices [0,3,7], word 5 gives translation 1 and
        // word 8 gives translation 2.
        var sentenceStart = 0
        var sentence = 1
        while (sentence < sentenceIndices.size) {
            if (sentenceStart <= wordIndex && sentenceIndices[sentence] > wordIndex) {
                break
            }
            sentenceStart = sentenceIndices[sentence]
            sentence++
        }
        if (sentenceTranslations.size >= sentence) {
            return sentenceTranslations[sentence - 1]
        }
        return ""
    }

    fun findSentenceRange(sentenceTc: String): Range {
        var lastEnd = 0

        // With the leading 0, sn 0 compares an empty text, so an empty sentenceTc returns Range(0,
        // 0). Text is compared after trimming.
        for (sn in sentenceIndices.indices) {
            val end = sentenceIndices[sn]
            val currentSentence = textBetween(lastEnd, end)
            if (currentSentence == sentenceTc) {
                return Range(lastEnd, end)
            } else {
                // The last sentence is also compared without its final word.
                if (sn == sentenceIndices.size - 1) {
                    val sentenceWithoutLastWord = textBetween(lastEnd, end - 1)
                    if (sentenceWithoutLastWord == sentenceTc) {
                        return Range(lastEnd, end)
                    }
                }
            }
            lastEnd = end
        }

        // Range(-1, 0) means no sentence matched.
        return Range(-1, 0)
    }

    fun getSentenceRange(wordIndex: Int): Range {
        if (wordIndex < 0 || wordIndex >= marqueeWords.size) {
            return Range(0, 0)
        }
        // This requires sentenceIndices to be non-empty; parseCrd always prepends 0. With indices
        // [0,3,7] and 10 words, word 5 gives (3,7) and word 8 gives (7,10).
        var start = 0
        var end = 1
        for (s in 0 until sentenceIndices.size) {
            end = sentenceIndices[s]
            if (start <= wordIndex && end > wordIndex) {
                break
            }
            start = sentenceIndices[s]
        }

        // If the last index is the start of a sentence, then we want to override
        // the bogus range end for that index to actually be up as far as
        // the wordcount.
        if (start == sentenceIndices[sentenceIndices.size - 1]) {
            end = marqueeWords.size
        }
        return Range(start, end)
    }

    /**
     * getWordTextJa
     * Creates the simplified text of the sentence that contains a word. Not available for Japanese.
     *
     * @param wordIndex The index of the word from which to base the creation. The word at this index does not necessarily start the word creation.
     */
    fun getWordTextJa(wordIndex: Int): String {
        // Throws on beta builds before doing any work.
        if (ReleaseFlags.isBeta) {
            throw IllegalStateException("Cannot use in JA")
        }
        // If this word is part of a sentence, then process that sentence instead
        val range = getSentenceRange(wordIndex)
        val builder = StringBuilder()
        for (i in range.start until range.end) {
            builder.append(getWordAt(i)!!.asZhMarqueeWord().simplifiedText)
        }

        // Check for trimming spaces
        val content: String = builder.toString()
        // Trims characters up to and including the space character from both ends. Empty or
        // all-blank text gives "".
        var trimStart = 0
        var trimEnd = content.length - 1
        var startComplete = false
        while (trimStart <= trimEnd) {
            val index = if (startComplete) trimEnd else trimStart
            val empty = content[index].code <= ' '.code
            if (!startComplete) {
                if (!empty) {
                    startComplete = true
                } else {
                    trimStart++
                }
            } else {
                if (!empty) {
                    break
                }
                trimEnd--
            }
        }
        return content.subSequence(trimStart, trimEnd + 1).toString()
    }

    /**
     * getWordTextZh
     * Creates the text representation of a word without pinyin for Chinese documents.
     *
     * @param wordIndex The index of the word from which to base the creation. The word at this index does not necessarily start the word creation.
     */
    fun getWordTextZh(wordIndex: Int): String {
        val range = getSentenceRange(wordIndex)
        return textBetween(range.start, range.end)
    }

    /**
     * end is an exclusive end index, not a count.
     */
    private fun textBetween(start: Int, end: Int): String {
        val builder = StringBuilder()
        for (i in start until end) {
            builder.append(getWordAt(i)!!.asZhMarqueeWord().traditionalHanzi)
        }

        // Check for trimming spaces
        val content: String = builder.toString()
        var trimStart = 0
        var trimEnd = content.length - 1
        var startComplete = false
        while (trimStart <= trimEnd) {
            val index = if (startComplete) trimEnd else trimStart
            val empty = content[index].code <= ' '.code
            if (!startComplete) {
                if (!empty) {
                    startComplete = true
                } else {
                    trimStart++
                }
            } else {
                if (!empty) {
                    break
                }
                trimEnd--
            }
        }
        return content.subSequence(trimStart, trimEnd + 1).toString()
    }

    /**
     * getWordPronunciation
     * Creates the pinyin or furigana representation of a word.
     *
     * @param wordIndex The index of the word from which to base the creation. The word at this index does not necessarily start the word creation.
     */
    fun getWordPronunciation(wordIndex: Int): String {
        // If this word is part of a sentence, then process that sentence instead
        val range = getSentenceRange(wordIndex)
        val builder = StringBuilder()
        for (i in range.start until range.end) {
            val w =
                getWordAt(i)!!
            // Words without kanji add nothing, and romanized words contribute their own text. Each
            // part is followed by a space, which the trim removes at the end.
            if (!w.hasKanjiInText) {
                continue
            }
            if (!w.isRomanized) {
                builder.append(w.segmentReading)
                builder.append(" ")
            } else if (w.text != null) {
                builder.append(w.text)
                builder.append(" ")
            }
        }

        // Check for trimming spaces
        val content: String = builder.toString()
        var trimStart = 0
        var trimEnd = content.length - 1
        var startComplete = false
        while (trimStart <= trimEnd) {
            val index = if (startComplete) trimEnd else trimStart
            val empty = content[index].code <= ' '.code
            if (!startComplete) {
                if (!empty) {
                    startComplete = true
                } else {
                    trimStart++
                }
            } else {
                if (!empty) {
                    break
                }
                trimEnd--
            }
        }
        return content.subSequence(trimStart, trimEnd + 1).toString()
    }

    /**
     * getWordStartTime
     * Gets the time at the beginning of a word. If there is no word at the index, this will be 0.
     *
     * @param wordIndex The index of the word.
     */
    fun getWordStartTime(wordIndex: Int): Int {
        if (wordIndex >= 0 && wordIndex < marqueeWords.size) {
            val word = marqueeWords[wordIndex]
            // Returns the word's sortOrder. An index outside the list gives 0.
            return word.sortOrder
        }

        return 0
    }

    fun getWordAt(wordIndex: Int): BaseMarqueeWord? {
        return if (wordIndex >= 0 && wordIndex < marqueeWords.size) {
            marqueeWords[wordIndex]
        } else null
    }

    val wordCount: Int
        get() = marqueeWords.size

    /**
     * Finds the index of the last visible word that starts at or before a specific time.
     *
     * @param time The time to look up.
     * @return Word index.
     */
    fun findSentenceIndexAtTime(time: Long): Int {
        // If nothing matches, return the first word
        var sentence = 0
        val wordCount = marqueeWords.size
        // The early break assumes sortOrder never decreases along the list. If no visible word
        // starts at or before the time, this returns 0.
        for (i in 0 until wordCount) {
            val marqueeWord = marqueeWords[i]

            // Stop at the first word that starts after the given time.
            if (marqueeWord.sortOrder > time) {
                break
            } else if (marqueeWord.isVisible) {
                // Otherwise, we have a prospective sentence. Keep updating until a sentence break
                // is found.
                sentence = i
            }
        }
        return sentence
    }

    fun getSentenceStart(wordIndex: Int): Int {
        val range = getSentenceRange(wordIndex)
        return getWordAt(range.start)?.sortOrder ?: 0
    }

    interface LoadCallback {
        fun onLoaded(marqueeDocument: MarqueeDocument?)
    }

    /**
     * The callback is held weakly, so the task does not keep the listener alive. If the listener
     * has been collected, the result is dropped.
     */
    private class ParseTask : AsyncTask<ParseTask.ParseParams?, Void?, MarqueeDocument?>() {
        class ParseParams(
            val crdData: String,
            val useTcHanzi: Boolean,
        )

        private var callback: WeakReference<LoadCallback?>? = null

        override fun doInBackground(vararg params: ParseParams?): MarqueeDocument? {
            // Only IOException is turned into null; any other exception from parsing propagates.
            if (params.size == 1 || params[0] != null) {
                val document = MarqueeDocument(params[0]!!.useTcHanzi)
                var success = false

                try {
                    success = document.parseCrd(params[0]!!.crdData)
                } catch (ignored: IOException) {
                }
                if (success) {
                    return document
                }
            }
            return null
        }

        /**
         * Runs on the main thread after doInBackground. The callback is always set by load before
         * the task executes.
         */
        override fun onPostExecute(marqueeDocument: MarqueeDocument?) {
            if (callback!!.get() != null) {
                callback!!.get()!!.onLoaded(marqueeDocument)
            }
        }

        fun setCallback(callback: LoadCallback?) {
            this.callback = WeakReference(callback)
        }
    }

    companion object {
        /*
         * Parses the crd data in the background and passes the result to the callback's onLoaded
         */
        @JvmStatic
        fun load(
            crdData: String,
            useTcHanzi: Boolean,
            callback: LoadCallback?
        ) {
            val task = ParseTask()
            task.setCallback(callback)
            val params = ParseTask.ParseParams(
                crdData,
                useTcHanzi
            )
            // THREAD_POOL_EXECUTOR lets several documents parse at once instead of queuing one
            // after another.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params)
        }

        /**
         * Synchronous version of load. Returns null when a required field is missing or reading
         * throws IOException.
         */
        fun parse(crdData: String, useTcHanzi: Boolean): MarqueeDocument? {
            val document = MarqueeDocument(useTcHanzi)
            var success = false

            try {
                success = document.parseCrd(crdData)
            } catch (ignored: IOException) {
            }
            if (success) {
                return document
            }
            return null
        }
    }

    /**
     * Every early return happens before any field is assigned, so a false result leaves the
     * document unchanged.
     */
    fun parseCrd(crdData: String): Boolean {
        val reader = objectReader()
        val root = reader.readTree(crdData) ?: return false

        // Parse out the nodes
        val wordsNode = root.path("words")

        // Parse out the sentence translations
        val sentenceTranslations = root.get("sentence_translations")
        if (sentenceTranslations == null) {
            return false
        }
        val sentenceTranslationsLoaded: ArrayList<String> =
            reader.treeAsTokens(sentenceTranslations).readValueAs(
                StringListType()
            )

        // Parse out the sentence indices
        val sentenceIndices = root.get("sentence_indices")
        if (sentenceIndices == null) {
            return false
        }
        val sentenceIndicesLoaded: ArrayList<Int> =
            reader.treeAsTokens(sentenceIndices).readValueAs(
                IntegerListType()
            )
        // The leading 0 makes the first sentence start at word 0. The range lookups use the
        // previous entry as a sentence's start.
        sentenceIndicesLoaded.add(0, 0)

        // Parse out the syllable times
        val syllableTimes = root.get("syllable_times")
        if (syllableTimes == null) {
            return false
        }
        val syllableTimesLoaded: ArrayList<Float> =
            reader.treeAsTokens(syllableTimes).readValueAs(FloatListType())
        // After this insert, entry n holds loaded entry n-1. buildWords reads entry n for a word
        // preceded by n syllables, so the first word's time is 0.
        syllableTimesLoaded.add(0, 0.0f)

        marqueeWords = buildWords(wordsNode, syllableTimesLoaded, complexScript)
        // Set in case we need to rebuild
        this.syllableTimes = syllableTimesLoaded
        this.wordsNode = wordsNode
        this.sentenceIndices = sentenceIndicesLoaded
        this.sentenceTranslations = sentenceTranslationsLoaded
        return true
    }

    private class IntegerListType : TypeReference<ArrayList<Int>>()
    private class StringListType : TypeReference<ArrayList<String>>()

    private class FloatListType : TypeReference<ArrayList<Float>>()

    /*
     * buildWords
     * Parses a Words array from mapper
     */
    private fun buildWords(
        wordsNode: JsonNode?,
        syllableTimes: List<Float>?,
        useTcHanzi: Boolean
    ): ArrayList<BaseMarqueeWord> {
        val words: MutableList<BaseMarqueeWord> = ArrayList()
        var currentWordNum = 0
        /**
         * Missing hanzi or tc_hanzi throws NullPointerException here, which parse and load do not
         * catch.
         */
        if (wordsNode!!.isArray) {
            for (chunkNode in wordsNode) {
                // Hanzi
                val hanzi = chunkNode.path("hanzi").asText(null)

                // TcHanzi
                val tcHanzi = chunkNode.path("tc_hanzi").asText(null)

                // Pinyin
                val pinyin = chunkNode.path("pinyin").asText(null)

                // Meaning
                val meaning = chunkNode.path("meaning").asText(null)

                // G (the grammar id)
                val grammarId = chunkNode.path("g").asText(null)

                // GH (whether the grammar highlight is hidden)
                val isGrammarHighlightHidden = chunkNode.path("gh").asBoolean(false)

                // HSK
                val hskLevel = chunkNode.path("hsk").asInt(0)

                // Voice Time
                val atVoiceTime =
                    if (currentWordNum < syllableTimes!!.size) syllableTimes[currentWordNum] else 0.0f

                // If voice time is valid and the same as the next word, the token takes no time and
                // is marked silent.
                val numWordsInToken: Int
                val isSilent: Boolean
                if (pinyin != null) {
                    val isDigits = isDigits(pinyin)
                    // All-digit pinyin is read as a syllable count, for example "3" gives 3.
                    // Otherwise the space-separated parts are counted, so "ni3 hao3" gives 2.
                    numWordsInToken = if (isDigits) {
                        pinyin.toInt()
                    } else if (pinyin.isNotEmpty()) {
                        pinyin.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray().size
                    } else {
                        0
                    }
                    val nextWordNum = currentWordNum + numWordsInToken
                    // The token is marked silent when the time after its syllables equals its own
                    // start time.
                    isSilent =
                        nextWordNum < syllableTimes.size && syllableTimes[nextWordNum] == atVoiceTime
                } else {
                    // A word without pinyin does not advance the syllable position, so it reads
                    // the same time as the following word.
                    numWordsInToken = 0
                    isSilent = false
                }
                currentWordNum += numWordsInToken
                val word = MarqueeWord2(
                    hanzi!!,
                    tcHanzi!!,
                    useTcHanzi,
                    pinyin,
                    meaning,
                    hskLevel,
                    atVoiceTime,
                    isSilent,
                    false,
                    grammarId,
                    isGrammarHighlightHidden,
                )
                val simplifiedLemma = chunkNode.path("l").asText(null)
                val traditionalLemma = chunkNode.path("lt").asText(null)
                val lemmaPinyin = chunkNode.path("k").asText(null)
                // Unlike hskLevel, which defaults to 0, the lemma offset is null when "o" is
                // absent.
                val lemmaOffset: Int? =
                    if (chunkNode.has("o")) chunkNode.path("o").asInt() else null
                word.setLemma(simplifiedLemma, traditionalLemma, lemmaPinyin, lemmaOffset)
                words.add(word)
            }
        }
        return ArrayList(words)
    }

    // True only for non-empty text made of the digits 0 to 9.
    private fun isDigits(text: String): Boolean {
        if (text.isEmpty()) {
            return false
        }
        for (c in text) {
            if (c < '0' || c > '9') {
                return false
            }
        }
        return true
    }
}
