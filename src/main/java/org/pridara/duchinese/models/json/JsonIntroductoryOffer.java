package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * The introductory offer from user_devices/introductory_offer. remaining_time is the seconds left
 * when the offer arrived; start_date is when this device received it, so the time left counts
 * down from there.
 */
public class JsonIntroductoryOffer
{
    public enum OfferType
    {
        @JsonProperty("discount")
        DISCOUNT,

        @JsonProperty("none")
        @JsonEnumDefaultValue
        NONE
    }

    private @JsonProperty("offer_id") String mOfferId;
    private @JsonProperty("offer_type") OfferType mOfferType = OfferType.NONE;
    private @JsonProperty("offer_percentage") double mOfferPercentage;
    private @JsonProperty("remaining_time") long mRemainingTime;
    private @JsonProperty("should_show") boolean mShouldShow;
    private @JsonProperty("start_date") Date mStartDate;

    public @JsonIgnore String getOfferId() {
        return mOfferId;
    }

    public @JsonIgnore OfferType getOfferType() {
        return mOfferType;
    }

    public @JsonIgnore double getOfferPercentage() {
        return mOfferPercentage;
    }

    public @JsonIgnore boolean isDiscount() {
        return mOfferType == OfferType.DISCOUNT;
    }

    public boolean shouldShow() {
        return mShouldShow;
    }

    public @JsonIgnore void setStartDate(Date startDate) {
        mStartDate = startDate;
    }

    /**
     * Seconds left, never below 0. Without a start date the server's figure is returned as it is.
     */
    public @JsonIgnore long getRemainingTime() {
        if (mStartDate == null) {
            return mRemainingTime;
        }
        long elapsed = (System.currentTimeMillis() - mStartDate.getTime()) / 1000;
        return Math.max(0, mRemainingTime - elapsed);
    }
}
