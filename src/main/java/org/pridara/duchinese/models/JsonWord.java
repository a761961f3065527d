/*
 * Immutable Jackson data holder for a saved word: sc and tc hanzi, pinyin, meaning, level, an
 * example sentence with its translation, study counters and sync metadata. Jackson builds
 * instances through the annotated constructor, which maps snake_case JSON keys to parameters, and
 * writes them back through the getters. On read, the sentence index and the sentence pinyin string
 * pass through custom deserializers, and on write through matching custom serializers. Their
 * stored string form can therefore differ from their JSON form.
 */
package org.pridara.duchinese.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.Date;

import org.pridara.duchinese.models.json.SentenceIdxJsonSerializer;
import org.pridara.duchinese.models.json.SentenceIdxJsonTransformer;
import org.pridara.duchinese.models.json.SentencePinyinJsonSerializer;
import org.pridara.duchinese.models.json.SentencePinyinTransformer;

/**
 * Unknown keys are skipped instead of failing deserialization, so JSON carrying extra fields still
 * parses.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonWord {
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
    private final String mSentenceIdx;
    private final String mSentencePinyinString;

    /**
     * Jackson uses this as the property-based creator. By default, a missing int, float or boolean
     * key becomes 0, 0.0 or false, and a missing String or Date key becomes null. For example,
     * JSON without hsk_level gives getHskLevel() 0.
     */
    public JsonWord(@JsonProperty("uuid") String uuid,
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
                    @JsonProperty("document_identifier") String documentIdentifer,
                    @JsonProperty("document_title") String documentTitle,
                    @JsonProperty("is_deleted") boolean isDeleted,
                    @JsonProperty("changed_at") Date changedAt,
                    @JsonProperty("sentence_ix") @JsonDeserialize(using=SentenceIdxJsonTransformer.class) String sentenceIdx,
                    @JsonProperty("sentence_pinyin_h") @JsonDeserialize(using=SentencePinyinTransformer.class) String sentencePinyinString
    ) {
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
        mDocumentIdentifer = documentIdentifer;
        mDocumentTitle = documentTitle;
        mIsDeleted = isDeleted;
        mChangedAt = changedAt;
        // Holds the string produced by SentenceIdxJsonTransformer from the sentence_ix key, not
        // the raw JSON token; the next line does the same with SentencePinyinTransformer for
        // sentence_pinyin_h.
        mSentenceIdx = sentenceIdx;
        mSentencePinyinString = sentencePinyinString;
    }

    @JsonProperty("changed_at")
    public Date getChangedAt() {
        return mChangedAt;
    }

    @JsonProperty("document_identifier")
    public String getDocumentIdentifer() {
        return mDocumentIdentifer;
    }

    @JsonProperty("document_title")
    public String getDocumentTitle() {
        return mDocumentTitle;
    }

    @JsonProperty("due_at")
    public Date getDueAt() {
        return mDueAt;
    }

    /**
     * Without an annotation, Jackson derives the name easiness from the getter, which matches the
     * constructor key; the same holds for meaning, pinyin, score and uuid.
     */
    public float getEasiness() {
        return mEasiness;
    }

    @JsonProperty("failure_count")
    public int getFailureCount() {
        return mFailureCount;
    }

    @JsonProperty("hsk_level")
    public int getHskLevel() {
        return mHskLevel;
    }

    public String getMeaning() {
        return mMeaning;
    }

    public String getPinyin() {
        return mPinyin;
    }

    @JsonProperty("saved_at")
    public Date getSavedAt() {
        return mSavedAt;
    }

    @JsonProperty("sc_hanzi")
    public String getScHanzi() {
        return mScHanzi;
    }

    public int getScore() {
        return mScore;
    }

    /**
     * Written through SentenceIdxJsonSerializer, while reading uses SentenceIdxJsonTransformer.
     * Both classes must agree on the JSON shape of sentence_ix for a write-then-read round trip to
     * restore the same string.
     */
    @JsonProperty("sentence_ix")
    @JsonSerialize(using = SentenceIdxJsonSerializer.class)
    public String getSentenceIdx() { return mSentenceIdx; }

    @JsonProperty("sentence_pinyin")
    public String getSentencePinyin() {
        return mSentencePinyin;
    }

    /**
     * Paired like sentence_ix: SentencePinyinJsonSerializer writes sentence_pinyin_h, and
     * SentencePinyinTransformer in the constructor reads it back.
     */
    @JsonProperty("sentence_pinyin_h")
    @JsonSerialize(using = SentencePinyinJsonSerializer.class)
    public String getSentencePinyinString() { return mSentencePinyinString; }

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

    @JsonProperty("studied_at")
    public Date getStudiedAt() {
        return mStudiedAt;
    }

    @JsonProperty("success_count")
    public int getSuccessCount() {
        return mSuccessCount;
    }

    @JsonProperty("tc_hanzi")
    public String getTcHanzi() {
        return mTcHanzi;
    }

    public String getUuid() {
        return mUuid;
    }

    /**
     * Without this annotation, Jackson would name the property deleted after stripping the is
     * prefix. Keeping is_deleted matches the constructor key.
     */
    @JsonProperty("is_deleted")
    public boolean isDeleted() {
        return mIsDeleted;
    }
}
