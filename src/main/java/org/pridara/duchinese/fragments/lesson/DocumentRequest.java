/*
 * An ApiRequest that delivers a JsonNode for a document URL to DocumentLoadingDetailFragment; it
 * passes 0 as its first super argument and F returns HIGH.
 */
package org.pridara.duchinese.fragments.lesson;

import a5.n_2;
import a5.p_2;

import com.fasterxml.jackson.databind.JsonNode;

import network.ApiRequest;

public final class DocumentRequest extends ApiRequest {
    DocumentRequest(String documentUrl, p_2.b_2<JsonNode> listener, p_2.a_2 errListener) {
        super(0, documentUrl, listener, errListener);
    }

    @Override
    public n_2.c_2 F() {
        return n_2.c_2.HIGH;
    }
}
