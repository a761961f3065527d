package org.pridara.duchinese.models.json;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The home screen's answer as HomeCache keeps it; its "more" categories are what TagView shows as tags.
 */
public class HomeResponse
{
    /** One category of lessons, shown as a tag that opens its list. */
    public static class MoreCategory
    {
        private @JsonProperty("name") String mName;

        public @JsonIgnore String getName() { return mName; }
    }
}
