/*
 * Fixes a Volley JacksonRequest to GET and high priority, so the queue serves it before
 * normal-priority requests and delivers the JsonNode response to the listener.
 */
package org.pridara.duchinese.fragments;

import com.android.volley.Request;
import com.android.volley.Response;
import com.fasterxml.jackson.databind.JsonNode;

import network.JacksonRequest;

public final class CrdJsonRequest extends JacksonRequest {

    /**
     * Package-private, so only code in this package can build it.
     */
    CrdJsonRequest(String url,
                   Response.Listener<JsonNode> listener,
                   Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.HIGH;
    }
}
