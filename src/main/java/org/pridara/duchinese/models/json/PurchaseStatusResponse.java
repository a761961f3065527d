/*
 * Jackson binds the three fields by their JSON keys, and the getters are hidden from
 * serialization. The state enum maps the server's lower-case strings onto constants through
 * JsonProperty.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * The answer of purchases/status: whether the account holds a subscription and the state of the
 * store subscription behind it, with the date it runs until.
 */
public class PurchaseStatusResponse
{
    public enum State
    {
        @JsonProperty("active")
        ACTIVE,

        @JsonProperty("cancelled")
        CANCELLED,

        @JsonProperty("in_grace")
        IN_GRACE,

        @JsonProperty("on_hold")
        ON_HOLD,

        @JsonProperty("paused")
        PAUSED,

        @JsonProperty("expired")
        EXPIRED,

        /**
         * Marked JsonEnumDefaultValue as the fallback for state strings the enum does not list.
         */
        @JsonProperty("none")
        @JsonEnumDefaultValue
        NONE
    }

    /**
     * A missing key reads as false.
     */
    private @JsonProperty("has_active_account_subscription") boolean mHasActiveAccountSubscription;
    /**
     * There is no initializer, so an answer without this key leaves the state null, not NONE.
     * Callers must handle both.
     */
    private @JsonProperty("google_play_subscription_state") State mGooglePlaySubscriptionState;
    /**
     * Null when the answer carries no date.
     */
    private @JsonProperty("google_play_subscription_valid_until") Date mGooglePlaySubscriptionValidUntil;

    public @JsonIgnore boolean hasActiveAccountSubscription() {
        return mHasActiveAccountSubscription;
    }

    public @JsonIgnore State getGooglePlaySubscriptionState() {
        return mGooglePlaySubscriptionState;
    }

    public @JsonIgnore Date getGooglePlaySubscriptionValidUntil() {
        return mGooglePlaySubscriptionValidUntil;
    }
}
