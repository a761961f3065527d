/*
 * Builds WordViewModel.DictWord display records from three sources (a core word, a marquee word,
 * and a matching word inside a document) and adds the view model behaviour that acts on them. Each
 * converter puts one script in primaryText and the other in secondaryText according to the script
 * flag, and title always equals primaryText. observeWord, run from WordViewModel's init, starts
 * dictionary lookups whose callbacks write into the view model's state lists. speakWordIfEnabled
 * passes the record's speakWord to the speech service.
 */
package app.study

import app.hanzi.HanziConverter
import db.MarqueeDocument
import org.pridara.duchinese.models.CoreWord
import org.pridara.duchinese.models.ZhWord
import org.pridara.duchinese.viewModel.greatJob.MatchingWord
import app.dictionary.views.SentenceTokenizer

fun WordViewModel.Companion.toWordData(
    word: CoreWord,
    useComplexScript: Boolean
): WordViewModel.DictWord {
    // The cast throws ClassCastException for any CoreWord that is not a ZhWord, so callers must
    // pass ZhWord instances.
    val zhWord = word as ZhWord
    // With the flag true, primary is text and secondary is simplifiedHanzi; with it false the two
    // swap, and a null simplifiedHanzi becomes an empty string either way.
    val primary = if (useComplexScript) zhWord.text else (zhWord.simplifiedHanzi ?: "")
    val secondary = if (!useComplexScript) zhWord.text else (zhWord.simplifiedHanzi ?: "")
    return WordViewModel.DictWord(
        primaryText = primary,
        secondaryText = secondary,
        title = primary,
        transliteration = zhWord.transliteration ?: "",
        meaning = zhWord.meaning ?: "",
        level = zhWord.level,
        sentenceDisplayTokens = SentenceTokenizer.tokenize(zhWord),
        sentenceMeaning = zhWord.sentenceMeaning ?: "",
        word = zhWord,
        speakWord = zhWord.text
    )
}

fun WordViewModel.Companion.toMarqueeWordData(
    word: org.pridara.duchinese.models.marquee.BaseMarqueeWord,
    useComplexScript: Boolean
): WordViewModel.DictWord {
    // Leaves word and sentence tokens null, so hasCoreWord and hasSentenceTokens report false for
    // these records.
    val converted = HanziConverter.toMarqueeWord(word)
    val primary = if (useComplexScript) converted.traditionalLemmaOrHanzi else converted.simplifiedLemmaOrText
    val secondaryConverted = HanziConverter.toMarqueeWord(word)
    val secondary = if (!useComplexScript) secondaryConverted.traditionalLemmaOrHanzi else secondaryConverted.simplifiedLemmaOrText
    return WordViewModel.DictWord(
        primaryText = primary,
        secondaryText = secondary,
        title = primary,
        transliteration = HanziConverter.toMarqueeWord(word).lemmaReading ?: "",
        meaning = word.meaning ?: "",
        level = word.level,
        sentenceDisplayTokens = null,
        sentenceMeaning = "",
        word = null,
        speakWord = HanziConverter.toMarqueeWord(word).traditionalLemmaOrHanzi
    )
}

/**
 * Like the marquee converter, but it also takes the example sentence from the document, tokenized
 * around the match and translated at matchingWord.index.
 */
fun WordViewModel.Companion.toMatchingWordData(
    matchingWord: MatchingWord,
    useComplexScript: Boolean,
    document: MarqueeDocument
): WordViewModel.DictWord {
    val marqueeWord = matchingWord.marqueeWord
    val converted = HanziConverter.toMarqueeWord(marqueeWord)
    val primary = if (useComplexScript) converted.traditionalLemmaOrHanzi else converted.simplifiedLemmaOrText
    val secondaryConverted = HanziConverter.toMarqueeWord(marqueeWord)
    val secondary = if (!useComplexScript) secondaryConverted.traditionalLemmaOrHanzi else secondaryConverted.simplifiedLemmaOrText
    val sentenceIndex = matchingWord.index
    return WordViewModel.DictWord(
        primaryText = primary,
        secondaryText = secondary,
        title = primary,
        transliteration = HanziConverter.toMarqueeWord(marqueeWord).lemmaReading ?: "",
        meaning = marqueeWord.meaning ?: "",
        level = marqueeWord.level,
        sentenceDisplayTokens = SentenceTokenizer.tokenizeMatch(matchingWord, document),
        sentenceMeaning = document.getSentenceTranslation(sentenceIndex),
        word = null,
        speakWord = HanziConverter.toMarqueeWord(marqueeWord).traditionalLemmaOrHanzi
    )
}

fun WordViewModel.observeWord(
    word: WordViewModel.DictWord
) {
    // The false flag asks for whole-word entries, which go into wordMatches.
    dictService.lookup(word, false) {
        setWordMatches(it)
    }
    // Words of more than one character also get per-character matches
    if (word.primaryText.length > 1) {
        dictService.lookup(word, true) {
            setCharacterMatches(it)
        }
    }
}

/**
 * Setting a mutableStateOf value causes Compose readers of that list to recompose.
 */
private fun WordViewModel.setWordMatches(matches: List<DictionaryEntryViewModel>) {
    wordMatches.value = matches
}

private fun WordViewModel.setCharacterMatches(matches: List<DictionaryEntryViewModel>) {
    characterMatches.value = matches
}

/**
 * Reads the view model's own word, so the text spoken is whatever speakWord the converter set.
 */
fun WordViewModel.speakWordIfEnabled() {
    // Only an explicit false skips speaking; an unset state still speaks
    if (!(speechService.languageAvailable().value == false)) {
        speechService.speak(word.speakWord)
    }
}
