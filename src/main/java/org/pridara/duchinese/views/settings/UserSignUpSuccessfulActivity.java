/*
 * Confirms a completed sign-up: the address from the EmailAddress extra, set by
 * UserSignUpActivity, is formatted into the subheader, and the close button calls i_2.e with this
 * activity.
 */
package org.pridara.duchinese.views.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.i_2;

import org.pridara.duchinese.R;

public class UserSignUpSuccessfulActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_sign_up_successful);
        TextView subheaderView = this.findViewById(R.id.sign_up_successful_subheader);
        String emailAddress = this.getIntent().getStringExtra("EmailAddress");
        subheaderView.setText(String.format(this.getString(R.string.subheader_sign_up_successful), emailAddress));
        Button button = this.findViewById(R.id.sign_up_successful_close_button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same call the sign-in success dialog makes when it is dismissed.
                i_2.e(UserSignUpSuccessfulActivity.this);
            }
        });
    }
}
