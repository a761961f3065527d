/*
 * Holds the promotions list and the subscription flag of a page response.
 */
package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class MyPageResponse
{
    private List<Promotion> promotions;
    @JsonProperty("is_subscribed")
    private boolean isSubscribed;

    @JsonProperty("promotions")
    public List<Promotion> getPromotions() {
        return promotions;
    }

    @JsonProperty("is_subscribed")
    public boolean isSubscribed() {
        return this.isSubscribed;
    }

    /**
     * Valid when promotions is non-null, so an empty list passes. isSubscribed plays no part.
     */
    public boolean isValid() {
        return promotions != null;
    }
}
