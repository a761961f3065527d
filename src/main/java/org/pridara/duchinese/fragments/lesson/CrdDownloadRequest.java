/*
 * Fetches a lesson's CRD text as a string from the given path for DocumentLoadingDetailFragment; F
 * returns HIGH.
 */
package org.pridara.duchinese.fragments.lesson;

import a5.n_2;
import a5.p_2;

import network.StringRequest;

public final class CrdDownloadRequest extends StringRequest {
    CrdDownloadRequest(String remotePath, p_2.b_2<String> listener, p_2.a_2 errListener) {
        super(0, remotePath, listener, errListener);
    }

    @Override
    public n_2.c_2 F() {
        return n_2.c_2.HIGH;
    }
}
