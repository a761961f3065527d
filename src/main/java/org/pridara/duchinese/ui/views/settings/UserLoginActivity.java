/*
 * Runs the email and password login form. attemptLogin checks both fields locally, then shows a
 * spinner and sends the request through UserManager. On success a SyncManager sync runs, and only
 * its completion shows the logged-in dialog, whose dismissal navigates back. An error restores the
 * form and shows a dialog. The isLoggingIn flag and the loginCall handle tie a pending request to
 * the screen: repeat submits are ignored while it runs, and onStop cancels it and restores the
 * form.
 */
package org.pridara.duchinese.ui.views.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.LocaleList;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.net.ApiClient;

import navigation.NavigationHelper;

import com.android.volley.Request;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.AccountService;
import org.pridara.duchinese.models.SyncManager;
import org.pridara.duchinese.models.UserManager;

import app.content2.Analytics;

public class UserLoginActivity extends AppCompatActivity {

  private EditText emailField;
  private EditText passwordField;
  private View formView;
  private View progressView;

  /**
   * Blocks a second login while one is pending. It is cleared on the paths that show a dialog
   * after the request, and when the screen stops.
   */
  private boolean isLoggingIn = false;
  /**
   * Handle returned by UserManager.login, kept so that onStop can cancel the request.
   */
  private Request loginCall = null;
  private UserManager userService;

  /**
   * Accepts lengths from 8 to 72 inclusive: 7 characters fail, 72 pass and 73 fail. The content
   * itself is not checked.
   */
  private boolean isValidPassword(String password) {
    return password.length() >= 8 && password.length() <= 72;
  }

  /**
   * Asks the keyboard to start in English. The locale hint needs API 24 (N), so older devices get
   * only the private IME option string, which keyboards are free to ignore.
   */
  private void configureEnglishInput(EditText field) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      field.setImeHintLocales(new LocaleList(new Locale[]{Locale.ENGLISH}));
    }
    field.setPrivateImeOptions("defaultInputmode=english");
  }

  private void enableHomeUp() {
    ActionBar actionBar = getSupportActionBar();
    actionBar.setDisplayHomeAsUpEnabled(true);
  }

  /**
   * Called from the login error callback. If the activity is finishing or destroyed, nothing is
   * shown and the flag stays set. Otherwise the form is unlocked before the dialog opens, so the
   * user can retry after closing it.
   */
  private void showErrorDialog(String errorMessage) {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    isLoggingIn = false;
    showProgress(false);
    new AlertDialog.Builder(UserLoginActivity.this, 2132017162)
        .setTitle(2131952501)
        .setMessage(errorMessage)
        .setPositiveButton("OK", null)
        .show();
  }

  /**
   * Swaps the form and the spinner. Visibility is set at once and set again in onAnimationEnd.
   * Each call installs a new listener on the same animator, so when calls overlap, the most recent
   * call decides the final visibility.
   */
  private void showProgress(final boolean show) {
    int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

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

  /**
   * Reached only after the sync that follows a successful login. It clears the flag, restores the
   * form, hides the soft keyboard if a view has focus and puts the email into the formatted
   * message. Because this is a dismiss listener rather than the button's handler, closing the
   * dialog in any way calls navigateBack.
   */
  private void showLoggedInDialog(String email) {
    if (isFinishing() || isDestroyed()) {
      return;
    }
    isLoggingIn = false;
    showProgress(false);
    if (getCurrentFocus() != null) {
      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    }
    String message = String.format(getString(2131952140), email);
    new AlertDialog.Builder(UserLoginActivity.this, 2132017162)
        .setTitle(2131952502)
        .setMessage(message)
        .setPositiveButton("OK", null)
        .setOnDismissListener(new DialogInterface.OnDismissListener() {
          @Override
          public void onDismiss(DialogInterface dialog) {
            NavigationHelper.navigateBack(UserLoginActivity.this);
          }
        }).show();
  }

  /**
   * The password is checked before the email, so when both fail, focus ends on the email field,
   * which is checked last. For example, an empty password and the email "abc" give two errors and
   * put focus on the email field.
   */
  private void attemptLogin() {
    if (isLoggingIn) {
      return;
    }

    emailField.setError(null);
    passwordField.setError(null);

    String email = emailField.getText().toString();
    String password = passwordField.getText().toString();

    boolean cancel = false;
    View focusView = null;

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
      // There was an error; don't attempt login and focus the first
      // form field with an error.
      focusView.requestFocus();
    } else {
      // The spinner and the flag are set before the request, so taps made while it is pending
      // return at the top of this method.
      showProgress(true);
      isLoggingIn = true;

      // The callbacks reach the activity through a weak reference and do nothing once it has been
      // collected.
      final WeakReference<UserLoginActivity> activityRef = new WeakReference<>(this);
      loginCall = userService.login(email, password, new AccountService.AuthCallback() {
        @Override
        public void onError(final String error) {
          // Do nothing if the activity is gone
          UserLoginActivity activity = activityRef.get();
          if (activity == null) {
            return;
          }
          notifyLoginError(activity, error);
        }

        // After the server accepts the login, a sync runs and the confirmation waits for its
        // onDone. Analytics is logged after the dialog is requested, even when the dialog was
        // skipped because the activity was finishing.
        @Override
        public void onSuccess() {
          // sync
          SyncManager.getInstance(UserLoginActivity.this)
              .sync(new SyncManager.SyncCallback() {
            @Override
            public void onDone() {
              UserLoginActivity activity = activityRef.get();
              if (activity == null) {
                return;
              }
              notifyLoggedIn(activity, email);
              Analytics.logUserLoggedIn();
            }
          });
        }
      });
    }
  }

  /**
   * These static helpers take the activity as a parameter, so callers pass in the instance they
   * took from the weak reference or from the enclosing activity.
   */
  private static void notifyLoggedIn(UserLoginActivity activity, String email)
  {
    activity.showLoggedInDialog(email);
  }

  private static void notifyLoginError(UserLoginActivity activity, String error)
  {
    activity.showErrorDialog(error);
  }

  private static void goToSignUp(UserLoginActivity activity)
  {
    activity.launchSignUpActivity();
  }

  private static void triggerLogin(UserLoginActivity activity)
  {
    activity.attemptLogin();
  }

  /**
   * Finishing here keeps login and sign-up from piling up on the back stack. The sign-up screen's
   * login link does the same in the other direction.
   */
  private void launchSignUpActivity()
  {
    startActivity(new Intent(this, UserSignUpActivity.class));
    finish();
  }

  /**
   * Only requires an "@" somewhere in the text: "a@" passes and "user.example" fails.
   */
  private boolean isValidEmail(String email) {
    return email.contains("@");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    userService = UserManager.getInstance(this);

    setContentView(2131558452);
    enableHomeUp();

    // Setup email field
    emailField = (EditText) findViewById(R.id.email);
    configureEnglishInput(emailField);

    // Setup password field
    passwordField = (EditText) findViewById(R.id.password);
    configureEnglishInput(passwordField);
    // The keyboard action submits when its id is R.id.login, or IME_NULL, the code reported for
    // the Enter key. Any other action returns false and gets the default handling.
    passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
        if (id == R.id.login || id == EditorInfo.IME_NULL) {
          triggerLogin(UserLoginActivity.this);
          return true;
        }
        return false;
      }
    });

    Button loginButton = (Button) findViewById(R.id.email_sign_in_button);
    loginButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        triggerLogin(UserLoginActivity.this);
      }
    });

    formView = findViewById(R.id.login_form);
    progressView = findViewById(R.id.login_progress);

    View signupView = findViewById(R.id.login_signup);
    signupView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        goToSignUp(UserLoginActivity.this);
      }
    });

    View forgotView = findViewById(R.id.forgot_password);
    forgotView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Opens the password reset page in UserWebActivity. The address is the API base URI plus
        // the encoded path, passed under the "Url" and "Title" keys that UserWebActivity reads.
        Intent intent = new Intent(UserLoginActivity.this, UserWebActivity.class);
        ApiClient client = ApiClient.getInstance(UserLoginActivity.this);
        String forgotURL = client.baseUri().appendEncodedPath("users/password/new").toString();
        intent.putExtra("Url", forgotURL);
        intent.putExtra("Title", getString(2131952476));
        startActivity(intent);
      }
    });
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // Handle presses on the action bar items
    int id = item.getItemId();
    switch (id) {
      // The up arrow acts exactly like the back button.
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
    // When the screen stops, a request still held is cancelled and the flag and spinner are reset,
    // so the form works again when the user returns.
    if (loginCall != null) {
      loginCall.cancel();
      loginCall = null;
      isLoggingIn = false;
      showProgress(false);
    }
  }
}
