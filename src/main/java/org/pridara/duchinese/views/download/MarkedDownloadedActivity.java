/*
 * Shows the marked-downloaded screen by inflating its layout over the InteractionHost base, and is
 * typed as a FavoriteList.Listener without overriding anything here.
 */
package org.pridara.duchinese.views.download;

import android.os.Bundle;

import base.InteractionHost;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.favorite.FavoriteList;

public class MarkedDownloadedActivity extends InteractionHost
        implements FavoriteList.Listener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_marked_downloaded);
    }
}
