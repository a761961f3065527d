package org.pridara.duchinese.ui.views.download;

import android.os.Bundle;

import base.BaseActivity;

import org.pridara.duchinese.R;
import org.pridara.duchinese.ui.fragments.favorite.FavoriteFragment2;

/**
 * Only sets its layout and declares itself a FavoriteFragment2.FavoriteFragmentListener, adding no
 * handlers here.
 */
public class MarkedDownloadedActivity extends BaseActivity
        implements FavoriteFragment2.FavoriteFragmentListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marked_downloaded);
    }
}
