/*
 * Activity that only sets its content layout, activity_favorite, on creation and declares itself a
 * FavoriteFragment.FavoriteListener.
 */
package org.pridara.duchinese.views;

import android.os.Bundle;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.FavoriteFragment;

public class FavoriteActivity extends BaseActivity implements FavoriteFragment.FavoriteListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite);
    }
}
