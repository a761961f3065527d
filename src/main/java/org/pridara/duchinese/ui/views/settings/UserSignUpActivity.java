/*
 * Runs the account creation form: an email, a password, a required choice between two radio
 * options and a required terms checkbox. attemptSignUp checks all four locally, then shows the
 * spinner and calls UserManager.signUp, using whether option one is checked as the subscription
 * flag. A server error either opens a dialog or marks the email and password fields. Success opens
 * UserSignUpSuccessfulActivity with the email and finishes this screen. isSigningUp and signUpCall
 * tie a pending request to the screen, and onStop cancels it.
 */
package org.pridara.duchinese.ui.views.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.AccountService;
import org.pridara.duchinese.models.UserManager;

import app.content2.ViewUtils;

public class UserSignUpActivity extends AppCompatActivity
{
  private EditText emailField;
  private EditText passwordField;
  private RadioButton radioOption1;
  private RadioButton radioOption2;
  private CheckBox termsCheckBox;
  private TextView choiceErrorView;
  private View formView;
  private View progressView;

  /**
   * Blocks repeat submits while a request is pending. It is cleared in showSignUpErrors and when
   * onStop cancels a pending request.
   */
  private boolean isSigningUp = false;
  /**
   * Handle from UserManager.signUp, kept so that onStop can cancel a pending request.
   */
  private Request signUpCall = null;
  private UserManager userService;

  /**
   * Only requires an "@" anywhere in the text.
   */
  private boolean isValidEmail(String email)
  {
    return email.contains("@");
  }

  /**
   * Accepts 8 to 72 characters inclusive, the same range the login form checks.
   */
  private boolean isValidPassword(String password)
  {
    return password.length() >= 8 && password.length() <= 72;
  }

  /**
   * The checks run in this order: radio choice, terms, password, then email. Each failure
   * overwrites focusView, so focus goes to the last field that failed. For example, with the terms
   * unchecked and the email "abc", both show errors and focus lands on the email field.
   */
  private void attemptSignUp()
  {
    if (isSigningUp) {
      return;
    }

    // Reset errors.
    emailField.setError(null);
    passwordField.setError(null);
    termsCheckBox.setError(null);
    // The radio pair has no error slot of its own, so a separate TextView carries its error text.
    choiceErrorView.setError(null);

    // Store values at the time of the sign-up attempt.
    String email = emailField.getText().toString();
    String password = passwordField.getText().toString();

    boolean cancel = false;
    View focusView = null;

    // Check for a valid option
    if (!radioOption1.isChecked() && !radioOption2.isChecked()) {
      choiceErrorView.setError(getString(2131951798));
      focusView = choiceErrorView;
      cancel = true;
    }

    // Check checkbox.
    if (!termsCheckBox.isChecked()) {
      termsCheckBox.setError(getString(2131951798));
      focusView = termsCheckBox;
      cancel = true;
    }

    // Check for a valid password.
    if (TextUtils.isEmpty(password)) {
      passwordField.setError(getString(2131951798));
      focusView = passwordField;
      cancel = true;
    } else if (!isValidPassword(password)) {
      passwordField.setError(getString(2131951802));
      focusView = passwordField;
      cancel = true;
    }

    // Check for a valid email address.
    if (TextUtils.isEmpty(email)) {
      emailField.setError(getString(2131951798));
      focusView = emailField;
      cancel = true;
    } else if (!isValidEmail(email)) {
      emailField.setError(getString(2131951801));
      focusView = emailField;
      cancel = true;
    }

    if (cancel) {
      // There was an error; don't attempt signing up and focus the first
      // form field with an error.
      focusView.requestFocus();
    } else {
      // Show a progress spinner, and kick off a background task to
      // perform the sign-up attempt.
      showProgress(true);
      // The spinner and the flag are set before the request, so further submits are ignored until
      // an error or a cancel in onStop resets them.
      isSigningUp = true;

      // A checked option one means the user asked for email; option two sends false. Validation
      // has already made sure that one of them is checked.
      boolean emailSubscribed = radioOption1.isChecked();
      final WeakReference<UserSignUpActivity> activityRef = new WeakReference<>(this);
      // Both callbacks go through a weak reference and are skipped once the activity has been
      // collected.
      signUpCall = userService.signUp(email, password, emailSubscribed, new AccountService.SignUpCallback() {
        @Override
        public void onError(final String message, final String emailAddressError, final String passwordError) {
          // Do nothing if the activity is gone
          UserSignUpActivity activity = activityRef.get();
          if (activity == null) {
            return;
          }
          notifySignUpFailure(activity, message, emailAddressError, passwordError);
        }

        @Override
        public void onSuccess() {
          UserSignUpActivity activity = activityRef.get();
          if (activity == null) {
            return;
          }
          notifySignUpSuccess(activity, email);
        }
      });
    }
  }

  /**
   * Static relays that take the activity as a parameter. The callbacks call them with the instance
   * taken from the weak reference.
   */
  private static void notifySignUpSuccess(UserSignUpActivity activity, String email)
  {
    activity.openSuccessScreen(email);
  }

  private static void notifySignUpFailure(UserSignUpActivity activity, String message, String emailAddressError,
                                          String passwordError)
  {
    activity.showSignUpErrors(message, emailAddressError, passwordError);
  }

  /**
   * Starts login and finishes this screen, so moving between the two forms replaces one with the
   * other instead of stacking them.
   */
  private void openLogin()
  {
    startActivity(new Intent(this, UserLoginActivity.class));
    finish();
  }

  /**
   * Skipped when the activity is finishing or destroyed. Otherwise the email goes under
   * "EmailAddress", the key UserSignUpSuccessfulActivity reads, and this screen finishes so that
   * back does not return to the filled-in form.
   */
  private void openSuccessScreen(String email)
  {
    if (isFinishing() || isDestroyed()) return;

    Intent intent = new Intent(this, UserSignUpSuccessfulActivity.class);
    intent.putExtra("EmailAddress", email);
    startActivity(intent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(2131558453);
    enableHomeUp();
    userService = UserManager.getInstance(this);

    // Setup email field
    emailField = (EditText) findViewById(R.id.email);
    configureEnglishInput(emailField);

    // Setup password field
    passwordField = (EditText) findViewById(R.id.password);
    configureEnglishInput(passwordField);
    // These listeners are method references to the small handlers below, each of which ignores its
    // View argument.
    passwordField.setOnEditorActionListener(this::onEditorActionSubmit);

    // Setup terms checkbox
    termsCheckBox = (CheckBox) findViewById(R.id.terms_checkbox);
    termsCheckBox.setOnClickListener(this::clearTermsError);
    // ViewUtils.linkifyText receives the checkbox and two callbacks, one opening the terms page
    // and one the privacy page.
    ViewUtils.linkifyText(this, termsCheckBox, this::openTermsOfService, this::openPrivacyPolicy);

    // Setup radio buttons and their error view
    choiceErrorView = (TextView) findViewById(R.id.gender_error);
    radioOption1 = (RadioButton) findViewById(R.id.radio_option_1);
    radioOption2 = (RadioButton) findViewById(R.id.radio_option_2);
    // Picking either option clears the choice error at once, without waiting for the next submit.
    radioOption1.setOnClickListener(this::clearRadioOption1Error);
    radioOption2.setOnClickListener(this::clearRadioOption2Error);

    Button submitButton = (Button) findViewById(R.id.email_sign_in_button);
    submitButton.setOnClickListener(this::onSubmitClicked);

    formView = findViewById(R.id.login_form);
    progressView = findViewById(R.id.login_progress);

    findViewById(R.id.login_login).setOnClickListener(this::onLoginLinkClicked);
  }

  private void onLoginLinkClicked(View view)
  {
    openLogin();
  }

  private void onSubmitClicked(View view)
  {
    attemptSignUp();
  }

  private void clearRadioOption2Error(View view)
  {
    choiceErrorView.setError(null);
  }

  private void clearRadioOption1Error(View view)
  {
    choiceErrorView.setError(null);
  }

  private void openPrivacyPolicy(View view)
  {
    openPrivacyPolicyPage();
  }

  private void openTermsOfService(View view)
  {
    openTermsPage();
  }

  private void clearTermsError(View view)
  {
    termsCheckBox.setError(null);
  }

  /**
   * Same as the login form: the English locale hint is applied only on API 24 and up, and the
   * private IME option string is set on every version.
   */
  private void configureEnglishInput(EditText field) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      field.setImeHintLocales(new LocaleList(new Locale[]{Locale.ENGLISH}));
    }
    field.setPrivateImeOptions("defaultInputmode=english");
  }

  /**
   * Both page openers send a fixed web address to whatever app handles ACTION_VIEW.
   */
  private void openPrivacyPolicyPage()
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/privacy_policy"));
    startActivity(intent);
  }

  private void openTermsPage()
  {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://site.example/tos"));
    startActivity(intent);
  }

  /**
   * Submits on the R.id.login action id or on IME_NULL (the Enter key) and consumes the event.
   * Other actions return false so the system handles them.
   */
  private boolean onEditorActionSubmit(TextView textView, int id, KeyEvent keyEvent)
  {
    if (id == R.id.login || id == EditorInfo.IME_NULL) {
      attemptSignUp();
      return true;
    }
    return false;
  }

  private void enableHomeUp() {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  /**
   * Called from the error callback; nothing changes if the activity is finishing or destroyed. A
   * general message wins: when it is non-null, only the dialog appears and any field errors are
   * dropped. Without one, each non-null field error is set, and since the password is handled
   * last, it takes focus when both are given.
   */
  private void showSignUpErrors(String message, String emailAddressError, String passwordError) {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    isSigningUp = false;
    showProgress(false);
    if (message != null) {
      new AlertDialog.Builder(UserSignUpActivity.this, 2132017162)
          .setTitle(2131952505)
          .setMessage(message)
          .setPositiveButton("OK", null)
          .show();
    } else {
      if (emailAddressError != null) {
        emailField.setError(emailAddressError);
        emailField.requestFocus();
      }
      if (passwordError != null) {
        passwordField.setError(passwordError);
        passwordField.requestFocus();
      }
    }
  }

  /**
   * Shows or hides the progress UI in place of the sign-up form.
   */
  @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
  private void showProgress(final boolean show) {
    int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

    // Visibility is set at once and again when each fade ends. A later call replaces the earlier
    // end listener, so overlapping calls settle on the latest state.
    formView.setVisibility(show ? View.GONE : View.VISIBLE);
    formView.animate()
        .setDuration(shortAnimTime)
        .alpha(show ? 0 : 1)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
          }
        });

    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
    progressView.animate()
        .setDuration(shortAnimTime)
        .alpha(show ? 1 : 0)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
          }
        });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle presses on the action bar items
    int id = item.getItemId();
    switch (id) {
      // The up arrow is handled as a back press.
      case android.R.id.home:
        onBackPressed();
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // When the screen stops, a still-held request is cancelled and the form restored, so the user
    // can submit again on return.
    if (signUpCall != null) {
      signUpCall.cancel();
      signUpCall = null;
      isSigningUp = false;
      showProgress(false);
    }
  }
}
