/*
 * Carries one word entry as Jackson reads and writes it: simplified and traditional characters,
 * pinyin and meaning, an example sentence in both scripts with its translation, and a study record
 * of dates, counts, easiness and score. It also holds the identifier and title of the source
 * document and a deleted flag. Every field is final and set once by the constructor. The annotated
 * getters give the JSON keys on output, and unknown keys are ignored on input.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonWord {
    public String getUuid() {
        return mUuid;
    }

    @JsonProperty("sc_hanzi")
    public String getScHanzi() {
        return mScHanzi;
    }

    @JsonProperty("tc_hanzi")
    public String getTcHanzi() {
        return mTcHanzi;
    }

    public String getPinyin() {
        return mPinyin;
    }

    public String getMeaning() {
        return mMeaning;
    }

    @JsonProperty("hsk_level")
    public int getHskLevel() {
        return mHskLevel;
    }

    @JsonProperty("sentence_pinyin")
    public String getSentencePinyin() {
        return mSentencePinyin;
    }

    @JsonProperty("sentence_sc")
    public String getSentenceSc() {
        return mSentenceSc;
    }

    @JsonProperty("sentence_tc")
    public String getSentenceTc() {
        return mSentenceTc;
    }

    @JsonProperty("sentence_translation")
    public String getSentenceTranslation() {
        return mSentenceTranslation;
    }

    @JsonProperty("saved_at")
    public Date getSavedAt() {
        return mSavedAt;
    }

    @JsonProperty("studied_at")
    public Date getStudiedAt() {
        return mStudiedAt;
    }

    @JsonProperty("due_at")
    public Date getDueAt() {
        return mDueAt;
    }

    @JsonProperty("success_count")
    public int getSuccessCount() {
        return mSuccessCount;
    }

    @JsonProperty("failure_count")
    public int getFailureCount() {
        return mFailureCount;
    }

    public float getEasiness() {
        return mEasiness;
    }

    public int getScore() {
        return mScore;
    }

    /**
     * The getter and the field spell the name differently from the key, but the annotations keep
     * "document_identifier" as the JSON key for both reading and writing.
     */
    @JsonProperty("document_identifier")
    public String getDocumentIdentifer() {
        return mDocumentIdentifer;
    }

    @JsonProperty("document_title")
    public String getDocumentTitle() {
        return mDocumentTitle;
    }

    @JsonProperty("is_deleted")
    public boolean isDeleted() {
        return mIsDeleted;
    }

    @JsonProperty("changed_at")
    public Date getChangedAt() {
        return mChangedAt;
    }

    private final String mUuid;
    private final String mScHanzi;
    private final String mTcHanzi;
    private final String mPinyin;
    private final String mMeaning;
    private final int mHskLevel;
    private final String mSentencePinyin;
    private final String mSentenceSc;
    private final String mSentenceTc;
    private final String mSentenceTranslation;
    /**
     * A Date field is null when its key is missing, and the getters hand back the stored Date
     * objects themselves.
     */
    private final Date mSavedAt;
    private final Date mStudiedAt;
    private final Date mDueAt;
    private final int mSuccessCount;
    private final int mFailureCount;
    private final float mEasiness;
    private final int mScore;
    private final String mDocumentIdentifer;
    private final String mDocumentTitle;
    private final boolean mIsDeleted;
    private final Date mChangedAt;

    public JsonWord(
            @JsonProperty("uuid") String uuid,
            @JsonProperty("sc_hanzi") String scHanzi,
            @JsonProperty("tc_hanzi") String tcHanzi,
            @JsonProperty("pinyin") String pinyin,
            @JsonProperty("meaning") String meaning,
            @JsonProperty("hsk_level") int hskLevel,
            @JsonProperty("sentence_sc") String sentenceSc,
            @JsonProperty("sentence_tc") String sentenceTc,
            @JsonProperty("sentence_pinyin") String sentencePinyin,
            @JsonProperty("sentence_translation") String sentenceTranslation,
            @JsonProperty("saved_at") Date savedAt,
            @JsonProperty("studied_at") Date studiedAt,
            @JsonProperty("due_at") Date dueAt,
            @JsonProperty("success_count") int successCount,
            @JsonProperty("failure_count") int failureCount,
            @JsonProperty("easiness") float easiness,
            @JsonProperty("score") int score,
            @JsonProperty("document_identifier") String documentIdentifier,
            @JsonProperty("document_title") String documentTitle,
            @JsonProperty("is_deleted") boolean isDeleted,
            @JsonProperty("changed_at") Date changedAt) {
        mUuid = uuid;
        mScHanzi = scHanzi;
        mTcHanzi = tcHanzi;
        mPinyin = pinyin;
        mMeaning = meaning;
        mHskLevel = hskLevel;
        mSentencePinyin = sentencePinyin;
        mSentenceSc = sentenceSc;
        mSentenceTc = sentenceTc;
        mSentenceTranslation = sentenceTranslation;
        mSavedAt = savedAt;
        mStudiedAt = studiedAt;
        mDueAt = dueAt;
        mSuccessCount = successCount;
        mFailureCount = failureCount;
        mEasiness = easiness;
        mScore = score;
        mDocumentIdentifer = documentIdentifier;
        mDocumentTitle = documentTitle;
        mIsDeleted = isDeleted;
        mChangedAt = changedAt;
    }
}
