/*
 * Shows the document-loading detail screen by setting its layout, and declares itself the
 * fragment's Listener without adding methods here.
 */
package org.pridara.duchinese.views;

import android.os.Bundle;

import c8.BaseActivity;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.DocumentLoadingDetailFragment;

public final class DocumentLoadingDetailActivity extends BaseActivity implements DocumentLoadingDetailFragment.Listener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_loading_detail);
    }
}
