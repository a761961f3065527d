/*
 * Pairs a home response with a filter state string; both are set only through the constructor and
 * read back through getters, since there are no setters.
 */
package org.pridara.duchinese.models.json;

import androidx.annotation.Keep;

@Keep
public class HomeCache {

    private HomeResponse homeResponse;
    private String filterState;

    /**
     * Leaves both fields null until the object is filled some other way.
     */
    @Keep
    public HomeCache() {}

    @Keep
    public HomeCache(HomeResponse homeResponse, String filterState) {
        this.homeResponse = homeResponse;
        this.filterState = filterState;
    }

    public String getFilterState() {
        return filterState;
    }
    public HomeResponse getHomeResponse() { return homeResponse; }
}
