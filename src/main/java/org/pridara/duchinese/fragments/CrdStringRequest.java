/*
 * Fixes a TextRequest to GET and high priority, so Volley serves it before normal-priority
 * requests and hands the body as a String to the listener.
 */
package org.pridara.duchinese.fragments;

import com.android.volley.Request;
import com.android.volley.Response;

import network.TextRequest;

public final class CrdStringRequest extends TextRequest {

    CrdStringRequest(String url,
                     Response.Listener<String> listener,
                     Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
    }

    @Override
    public Request.Priority getPriority() {
        return Request.Priority.HIGH;
    }
}
