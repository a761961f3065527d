/*
 * Shows the sign-up confirmation. It reads the "EmailAddress" extra, puts it into a formatted
 * resource string and makes the close button navigate back through NavigationHelper.
 */
package org.pridara.duchinese.ui.views.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import navigation.NavigationHelper;

import org.pridara.duchinese.R;

public class UserSignUpSuccessfulActivity extends AppCompatActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(2131558454);

    TextView textView = (TextView) findViewById(R.id.account_text);
    String email = getIntent().getStringExtra("EmailAddress");
    // If the extra is missing, getStringExtra returns null and the message is formatted with that
    // null.
    textView.setText(String.format(getString(2131952404), email));

    Button dismissButton = (Button) findViewById(R.id.account_close);
    dismissButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        NavigationHelper.navigateBack(UserSignUpSuccessfulActivity.this);
      }
    });
  }

}
