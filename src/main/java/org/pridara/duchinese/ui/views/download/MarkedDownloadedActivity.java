package org.pridara.duchinese.ui.views.download;

import android.os.Bundle;

import base.BaseActivity;

import org.pridara.duchinese.R;
import org.pridara.duchinese.ui.fragments.favorite.FavoriteAdapter;

/**
 * Only sets its layout and declares itself a FavoriteAdapter.FavoriteFragmentListener, adding no
 * handlers here.
 */
public class MarkedDownloadedActivity extends BaseActivity
        implements FavoriteAdapter.FavoriteFragmentListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marked_downloaded);
    }
}
