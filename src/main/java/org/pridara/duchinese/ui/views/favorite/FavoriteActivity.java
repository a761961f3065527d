/*
 * An activity that inflates the activity_favorite layout when it is created, and declares itself
 * the favorite fragment's listener without adding any other members.
 */
package org.pridara.duchinese.ui.views.favorite;

import android.os.Bundle;

import org.pridara.duchinese.R;
import org.pridara.duchinese.ui.fragments.favorite.FavoriteAdapter.FavoriteFragmentListener;

import base.BaseActivity;

public class FavoriteActivity extends BaseActivity implements FavoriteFragmentListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
    }
}
