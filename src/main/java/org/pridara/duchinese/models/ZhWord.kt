/*
 * Extends CoreWord with a simplified form, a simplified sentence and a pinyin-annotated sentence,
 * and chooses which script to show from the character-set preference. The traditional hanzi goes
 * to the base constructor; when the preference is enabled the base text leads and the simplified
 * form is secondary, otherwise the two swap. The getters read the preference on every access, so a
 * changed setting applies without rebuilding the word.
 */
package org.pridara.duchinese.models

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

@Serializable
class ZhWord : CoreWord {
    val simplifiedHanzi: String?
    val sentenceSc: String?
    val sentencePinyinedString: String?

    constructor(
        dbId: Int,
        tcHanzi: String,
        simplifiedHanzi: String?,
        pinyin: String?,
        meaning: String?,
        hskLevel: Int?,
        sentencePinyin: String?,
        sentenceTc: String?,
        sentenceSc: String?,
        sentenceTranslation: String?,
        savedAt: Long,
        studiedAt: Long?,
        dueAt: Long?,
        successCount: Int,
        failureCount: Int,
        easiness: Float,
        score: Int,
        documentId: String?,
        documentTitle: String?,
        sentenceIdx: String?,
        sentencePinyinedString: String?
    ) : super(dbId, tcHanzi, pinyin, meaning, hskLevel, sentencePinyin, sentenceTc, sentenceTranslation, savedAt, studiedAt, dueAt, successCount, failureCount, easiness, score, documentId, documentTitle, sentenceIdx) {
        this.simplifiedHanzi = simplifiedHanzi
        this.sentenceSc = sentenceSc
        this.sentencePinyinedString = sentencePinyinedString
    }

    /**
     * A missing sentence in the chosen script gives an empty string rather than the other script.
     */
    override val primarySentence: String
        get() = if(AppPreferences.requireInstance().isCharacterSetEnabled()) sentence ?: "" else sentenceSc ?: ""

    override val primaryText: String
        get() = if(AppPreferences.requireInstance().isCharacterSetEnabled()) text else simplifiedHanzi ?: text

    override val secondaryText: String
        get() = if(AppPreferences.requireInstance().isCharacterSetEnabled()) simplifiedHanzi ?: text else text

    @Transient
    val supportsPinyinDict: Boolean
        get() = sentencePinyinedString != null
}
