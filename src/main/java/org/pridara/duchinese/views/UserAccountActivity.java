/*
 * Inflates the user account layout and acts as the listener type that UserAccountFragment's
 * interaction callback expects. It adds no behaviour of its own.
 */
package org.pridara.duchinese.views;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import org.pridara.duchinese.R;
import org.pridara.duchinese.fragments.UserAccountFragment;

public class UserAccountActivity extends AppCompatActivity implements UserAccountFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_account);
    }
}
