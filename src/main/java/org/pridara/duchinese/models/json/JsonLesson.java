/*
 * Holds one catalog lesson as Jackson reads it from JSON, ignoring unknown keys, with an optional
 * nested JsonCourse under "course". Apart from favoritedAt, which Jackson skips and only the
 * setter changes, every field is final and set once by the creator. getColor maps the numeric
 * color id to a level color. toListDocument and from convert to and from ListDocument, and the
 * nested course goes through JsonCourse.toCollection and JsonCourse.from. A round trip through
 * ListDocument loses the blog URL, the tagline, the color id and favoritedAt.
 */
package org.pridara.duchinese.models.json;

import android.content.Context;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

import org.pridara.duchinese.R;
import org.pridara.duchinese.catalog.CatalogItem;

@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonLesson extends CatalogItem {
    private final String mAudioFingerprint;
    private final String mAudioUrl;
    private final String mBlogUrl;
    private final int mColorId;
    private final JsonCourse mCourse;
    private final String mCrdFingerprint;
    private final String mCrdUrl;
    /**
     * Boxed so that null can mean not set; the creator never assigns it, so each new lesson starts
     * with null.
     */
    private Long mFavoritedAt;
    private final String mIdentifier;
    private final boolean mIsNew;
    private final boolean mIsLocked;
    private final String mLargeImageUrl;
    private final String mAuthor;
    private final String mLevel;
    private final String mNote;
    private final Date mPublishedAt;
    private final String mSynopsis;
    private final String[] mTagList;
    private final String mTagline;
    private final String mThumbImageUrl;
    private final String mTitle;

    /**
     * Nothing in this class compares against these strings, because getColor works from the color
     * id rather than from the level.
     */
    public static final String LEVEL_NEWBIE = "newbie";
    public static final String LEVEL_ELEMENTARY = "elementary";
    public static final String LEVEL_INTERMEDIATE = "intermediate";
    public static final String LEVEL_UPPER_INTERMEDIATE = "upper intermediate";
    public static final String LEVEL_ADVANCED = "advanced";
    public static final String LEVEL_MASTER = "master";

    @JsonProperty("audio_fingerprint")
    public String getAudioFingerprint() {
        return mAudioFingerprint;
    }

    @JsonProperty("audio_url")
    public String getAudioUrl() {
        return mAudioUrl;
    }

    public String getAuthor() {
        return mAuthor;
    }

    @JsonProperty("blog_url")
    public String getBlogUrl() {
        return mBlogUrl;
    }

    /**
     * A color key absent from the JSON arrives as 0 and gives R.color.newbie. Lessons built by
     * from carry -1 and so always get R.color.master. The level string is not consulted.
     */
    public int getColor(Context context) {
        // Color ids 0..4 map to the level colors; anything else falls back to master
        switch (mColorId) {
            case 0:
                return ContextCompat.getColor(context, R.color.newbie);
            case 1:
                return ContextCompat.getColor(context, R.color.elementary);
            case 2:
                return ContextCompat.getColor(context, R.color.intermediate);
            case 3:
                return ContextCompat.getColor(context, R.color.upperIntermediate);
            case 4:
                return ContextCompat.getColor(context, R.color.advanced);
            default:
                return ContextCompat.getColor(context, R.color.master);
        }
    }

    @JsonProperty("color")
    public int getColorId() {
        return mColorId;
    }

    public JsonCourse getCourse() {
        return mCourse;
    }

    @JsonProperty("crd_fingerprint")
    public String getCrdFingerprint() {
        return mCrdFingerprint;
    }

    @JsonProperty("crd_url")
    public String getCrdUrl() {
        return mCrdUrl;
    }

    /**
     * Excluded from JSON in both directions; only setFavoritedAt changes the value.
     */
    @JsonIgnore
    public Long getFavoritedAt() {
        return mFavoritedAt;
    }

    @JsonIgnore
    public void setFavoritedAt(Long date) {
        mFavoritedAt = date;
    }

    @Override
    @JsonProperty("id")
    public String getIdentifier() {
        return mIdentifier;
    }

    @JsonProperty("large_image_url")
    public String getLargeImageUrl() {
        return mLargeImageUrl;
    }

    public String getLevel() {
        return mLevel;
    }

    public String getNote() {
        return mNote;
    }

    @JsonProperty("published_at")
    public Date getPublishedAt() {
        return mPublishedAt;
    }

    public String getSynopsis() {
        return mSynopsis;
    }

    @JsonProperty("tag_list")
    public String[] getTagList() {
        return mTagList;
    }

    @JsonProperty("tagline")
    public String getTagline() {
        return mTagline;
    }

    /**
     * Joins with a bare comma and no spaces: ["hsk1", "food"] gives "hsk1,food", an empty array
     * gives "", and a null list gives null.
     */
    public String getTags() {
        return mTagList != null ? TextUtils.join(",", mTagList) : null;
    }

    @JsonProperty("thumb_image_url")
    public String getThumbImageUrl() {
        return mThumbImageUrl;
    }

    public String getTitle() {
        return mTitle;
    }

    @JsonProperty("locked")
    public boolean isLocked() {
        return mIsLocked;
    }

    @JsonProperty("is_new")
    public boolean isNew() {
        return mIsNew;
    }

    /**
     * With Jackson's default settings a missing color arrives as 0, a missing is_new or locked as
     * false, and a missing published_at or course as null. The tag array and the Date are stored
     * as the same references that were passed in.
     */
    @JsonCreator
    public JsonLesson(@JsonProperty("id") String identifier,
                      @JsonProperty("title") String title,
                      @JsonProperty("color") int colorId,
                      @JsonProperty("large_image_url") String largeImageUrl,
                      @JsonProperty("thumb_image_url") String thumbImageUrl,
                      @JsonProperty("level") String level,
                      @JsonProperty("note") String note,
                      @JsonProperty("is_new") boolean isNew,
                      @JsonProperty("locked") boolean isLocked,
                      @JsonProperty("synopsis") String synopsis,
                      @JsonProperty("author") String author,
                      @JsonProperty("crd_url") String crdUrl,
                      @JsonProperty("crd_fingerprint") String crdFingerprint,
                      @JsonProperty("audio_url") String audioUrl,
                      @JsonProperty("audio_fingerprint") String audioFingerprint,
                      @JsonProperty("blog_url") String blogUrl,
                      @JsonProperty("tag_list") String[] tagList,
                      @JsonProperty("tagline") String tagline,
                      @JsonProperty("published_at") Date publishedAt,
                      @JsonProperty("course") JsonCourse course) {
        mIdentifier = identifier;
        mTitle = title;
        mColorId = colorId;
        mLargeImageUrl = largeImageUrl;
        mThumbImageUrl = thumbImageUrl;
        mLevel = level;
        mNote = note;
        mIsNew = isNew;
        mIsLocked = isLocked;
        mSynopsis = synopsis;
        mAuthor = author;
        mCrdUrl = crdUrl;
        mCrdFingerprint = crdFingerprint;
        mAudioUrl = audioUrl;
        mAudioFingerprint = audioFingerprint;
        mBlogUrl = blogUrl;
        mTagList = tagList;
        mTagline = tagline;
        mPublishedAt = publishedAt;
        mCourse = course;
    }

    /** The same lesson as the reader and the player take it. */
    public ListDocument toListDocument() {
        // Passes null for the three ListDocument slots this class has no data for. A null
        // publishedAt is replaced by the current time at the moment of conversion, so converting
        // the same lesson twice can give different dates. A present course is converted through
        // JsonCourse.toCollection.
        return new ListDocument(mIdentifier, mTitle, mLargeImageUrl, mThumbImageUrl, mLevel, mNote,
                mIsNew, mIsLocked, mSynopsis, mAuthor, mCrdUrl, mCrdFingerprint, null, null,
                mAudioUrl, mAudioFingerprint, mTagList, mPublishedAt != null ? mPublishedAt : new Date(),
                null, mCourse != null ? mCourse.toCollection() : null);
    }

    /** A lesson of a stored section, as the lesson screens take it. */
    public static JsonLesson from(ListDocument document) {
        // Sets the color id to -1, which getColor sends to its master default. The blog URL and
        // tagline are passed as null because they are not taken from the document. A nested
        // collection becomes a JsonCourse through JsonCourse.from.
        return new JsonLesson(document.getIdentifier(), document.getTitle(), -1,
                document.getLargeImageUrl(), document.getThumbImageUrl(), document.getLevel(),
                document.getNote(), document.isNew(), document.isLocked(), document.getSynopsis(),
                document.getAuthor(), document.getCrdUrl(), document.getCrdFingerprint(),
                document.getAudioUrl(), document.getAudioFingerprint(), null, document.getTagList(),
                null, document.getPublishedAt(),
                document.getCollection() != null ? JsonCourse.from(document.getCollection()) : null);
    }
}
