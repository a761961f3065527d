/*
 * Jackson fills the fields by their JSON keys. campaign_type is kept as the raw string and turned
 * into a CampaignType on each getCampaignType call, so an unknown or missing value never fails
 * parsing.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One promotion of the my_page response, shown as a page of the home screen's PromotionView.
 */
public class Promotion
{
    /**
     * Where a campaign runs; a campaign for another platform, or none, is a plain link.
     */
    public enum CampaignType {
        ANDROID, IOS, NONE;

        /**
         * Matching ignores case, so "Android" gives ANDROID. Null, or any other text such as
         * "web", gives NONE, because equalsIgnoreCase returns false for both.
         */
        static CampaignType fromString(String value) {
            if ("android".equalsIgnoreCase(value)) return ANDROID;
            if ("ios".equalsIgnoreCase(value)) return IOS;
            return NONE;
        }
    }

    private @JsonProperty("id") String mId;
    private @JsonProperty("title") String mTitle;
    private @JsonProperty("subtitle") String mSubtitle;
    private @JsonProperty("large_image_url") String mLargeImageUrl;
    private @JsonProperty("link_url") String mLinkUrl;
    /**
     * A missing "is_external" reads as false.
     */
    private @JsonProperty("is_external") boolean mIsExternal;
    private @JsonProperty("campaign_type") String mCampaignType;
    /**
     * Null when the key is absent. The getter hands out this same array, not a copy.
     */
    private @JsonProperty("android_campaign_offer_ids") String[] mAndroidCampaignOfferIds;

    /**
     * Used by Jackson; no public constructor exists.
     */
    Promotion() {}

    public @JsonIgnore String getId() { return mId; }

    public @JsonIgnore String getTitle() { return mTitle; }

    public @JsonIgnore String getSubtitle() { return mSubtitle; }

    public @JsonIgnore String getLargeImageUrl() { return mLargeImageUrl; }

    public @JsonIgnore String getLinkUrl() { return mLinkUrl; }

    public @JsonIgnore boolean isExternal() { return mIsExternal; }

    public @JsonIgnore CampaignType getCampaignType() { return CampaignType.fromString(mCampaignType); }

    public @JsonIgnore String[] getAndroidCampaignOfferIds() { return mAndroidCampaignOfferIds; }
}
