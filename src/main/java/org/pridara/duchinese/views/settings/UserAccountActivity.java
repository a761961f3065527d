/*
 * Inflates the user-account layout and implements
 * UserAccountFragment.OnFragmentInteractionListener so that fragment can call back into it;
 * nothing else is added.
 */
package org.pridara.duchinese.views.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.settings.UserAccountFragment;

public class UserAccountActivity extends AppCompatActivity
        implements UserAccountFragment.OnFragmentInteractionListener {
    public UserAccountActivity() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_account);
    }
}
