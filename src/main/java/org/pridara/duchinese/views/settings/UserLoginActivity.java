/*
 * Runs email and password sign-in. attemptLogin checks the fields locally, then sends the request
 * through UserSession; a successful sign-in starts a SyncManager sync, and only when the sync
 * completes does the success dialog appear, while a failure shows an error dialog. isSigningIn and
 * loginCall are shared by the submit path, the result handlers and onStop, which cancels an
 * in-flight request. Callbacks hold the activity through a WeakReference and reach its private
 * methods through the static ...From helpers. The screen also links to sign-up, which replaces it,
 * and to a reset-password web page.
 */
package org.pridara.duchinese.views.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.i_2;

import api.ApiClient;

import core.AccountApi;
import core.SyncManager;
import core.UserSession;

import java.lang.ref.WeakReference;

import network.Cancelable;

import org.pridara.duchinese.R;

import util.Analytics;

public class UserLoginActivity extends AppCompatActivity {
    /**
     * Obtained in onCreate, before any listener can submit, so attemptLogin can rely on it.
     */
    private UserSession accountService;

    private EditText emailField;
    private EditText passwordField;
    private View progressView;
    /**
     * Bound in onCreate; showProgress shows one of these two and hides the other.
     */
    private View loginFormView;

    /**
     * Blocks a second sign-in while one is in flight. The success and failure handlers clear it, and
     * so does onStop when it cancels the request.
     */
    private boolean isSigningIn = false;
    /**
     * Handle of the sign-in request, set when it is sent; onStop cancels it when non-null.
     */
    private Cancelable loginCall = null;

    /**
     * Checks the password and then the email, each failure overwriting focusView, so when both
     * fail the email field gets focus. Example: an empty email and a 5-character password set both
     * errors and focus the email field.
     */
    private void attemptLogin() {
        if (isSigningIn) {
            return;
        }

        // Clears errors from the previous attempt so only the current problems are shown.
        emailField.setError(null);
        passwordField.setError(null);

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        boolean cancel = false;
        View focusView = null;
        if (TextUtils.isEmpty(password)) {
            passwordField.setError(getString(R.string.error_field_required));
            focusView = passwordField;
            cancel = true;
        } else if (!isPasswordValid(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        if (TextUtils.isEmpty(email)) {
            emailField.setError(getString(R.string.error_field_required));
            focusView = emailField;
            cancel = true;
        } else if (!isEmailValid(email)) {
            emailField.setError(getString(R.string.error_invalid_email));
            focusView = emailField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first form field with an error.
            focusView.requestFocus();
        } else {
            // The flag is set before the request is sent, so a second tap or editor action returns
            // at the top instead of sending again.
            showProgress(true);
            isSigningIn = true;
            // The callbacks keep only a weak reference, so a pending request does not keep a
            // closed screen alive; each handler does nothing once it has been collected.
            WeakReference<UserLoginActivity> activityRef = new WeakReference<>(this);
            loginCall = accountService.signIn(email, password, new AccountApi.AccountCallback() {
                @Override
                public void onSuccess() {
                    // Success goes through a data sync first; isSigningIn stays true and the
                    // spinner stays up until onComplete shows the dialog.
                    SyncManager.getInstance(UserLoginActivity.this).sync(new SyncManager.Callback() {
                        @Override
                        public void onComplete() {
                            UserLoginActivity activity = activityRef.get();
                            if (activity != null) {
                                UserLoginActivity.onSignInSuccessFrom(activity, email);
                                Analytics.trackSignIn(UserLoginActivity.this);
                            }
                        }
                    });
                }

                @Override
                public void onFailure(String error) {
                    UserLoginActivity activity = activityRef.get();
                    if (activity != null) {
                        UserLoginActivity.showSignInErrorFrom(activity, error);
                    }
                }
            });
        }
    }

    private void openSignUp() {
        Intent intent = new Intent(this, UserSignUpActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * Only requires an @ anywhere, so a string such as a@ passes.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Accepts lengths 8 to 72 inclusive, counted in Java chars: 7 fails, 8 and 72 pass, 73 fails.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 8 && password.length() <= 72;
    }

    @TargetApi(11)
    private void enableHomeUp() {
        ActionBar actionBar = this.j0();
        actionBar.s(true);
    }

    /**
     * Returns early if the screen is finishing or destroyed, since showing a dialog on a dead
     * window fails; otherwise it re-enables submission, restores the form and shows the server's
     * message.
     */
    private void showSignInError(String error) {
        if (this.isFinishing()) {
            return;
        }
        if (this.isDestroyed()) {
            return;
        }
        isSigningIn = false;
        showProgress(false);
        new AlertDialog.Builder(this)
                .s(R.string.title_dialog_sign_in_failed)
                .h(error)
                .o(android.R.string.ok, null)
                .v();
    }

    @TargetApi(13)
    private void showProgress(final boolean show) {
        // Each view's visibility is set at once and again when its alpha animation ends, from the
        // show value captured in the listener, so the final state holds after the fade. Showing
        // progress fades the form to 0 and the spinner to 1; hiding does the reverse.
        int shortAnimTime = this.getResources().getInteger(android.R.integer.config_shortAnimTime);
        loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
        loginFormView.animate().setDuration((long) shortAnimTime).alpha((show ? 0 : 1)).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                loginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        });
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration((long) shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Same lifecycle guard as showSignInError, then it re-enables submission and swaps the spinner
     * back for the form.
     */
    private void showSignInSuccess(String email) {
        if (this.isFinishing()) {
            return;
        }
        if (this.isDestroyed()) {
            return;
        }
        isSigningIn = false;
        showProgress(false);
        // The keyboard is hidden only when a view has focus, because hiding needs that view's
        // window token.
        if (this.getCurrentFocus() != null) {
            InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // The signed-in email is formatted into the success message resource.
        String message = String.format(getString(R.string.message_dialog_sign_in_successful), email);
        new AlertDialog.Builder(this)
                .s(R.string.title_dialog_sign_in_successful)
                .h(message)
                .o(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Only after the user dismisses the dialog is i_2.e called with this
                        // activity.
                        i_2.e(UserLoginActivity.this);
                    }
                })
                .v();
    }

    /**
     * These static helpers take the instance explicitly, so callbacks act on the activity from the
     * weak reference.
     */
    static void onSignInSuccessFrom(UserLoginActivity activity, String email) {
        activity.showSignInSuccess(email);
    }

    static void showSignInErrorFrom(UserLoginActivity activity, String error) {
        activity.showSignInError(error);
    }

    static void openSignUpFrom(UserLoginActivity activity) {
        activity.openSignUp();
    }

    static void attemptLoginFrom(UserLoginActivity activity) {
        activity.attemptLogin();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountService = UserSession.getInstance(this);
        this.setContentView(R.layout.activity_user_login);
        this.enableHomeUp();
        emailField = this.findViewById(R.id.email);
        passwordField = this.findViewById(R.id.password);
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Editor actions with id R.id.login or 0 submit and are consumed; any other id
                // returns false so the default editor handling runs.
                if (id != R.id.login && id != 0) {
                    return false;
                } else {
                    UserLoginActivity.attemptLoginFrom(UserLoginActivity.this);
                    return true;
                }
            }
        });
        Button signInButton = this.findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UserLoginActivity.attemptLoginFrom(UserLoginActivity.this);
            }
        });
        loginFormView = this.findViewById(R.id.login_form);
        progressView = this.findViewById(R.id.login_progress);
        View signUpLinkButton = this.findViewById(R.id.sign_up_link);
        signUpLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserLoginActivity.openSignUpFrom(UserLoginActivity.this);
            }
        });
        View forgotPasswordLinkButton = this.findViewById(R.id.forgot_password_link);
        forgotPasswordLinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(UserLoginActivity.this, UserWebActivity.class);
                // The reset-password address is the API client's base URI plus the path from
                // resources, handed to UserWebActivity with a title as Url and Title extras.
                Uri resetPasswordUri = ApiClient.getInstance(UserLoginActivity.this).getBaseUriBuilder()
                        .appendEncodedPath(UserLoginActivity.this.getString(R.string.server_users_reset_password_path))
                        .build();
                intent.putExtra("Url", resetPasswordUri.toString());
                intent.putExtra("Title", UserLoginActivity.this.getString(R.string.title_activity_user_reset_password));
                UserLoginActivity.this.startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu items with this id take the normal back path.
        if (item.getItemId() == 16908332) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen cancels an in-flight sign-in and resets the flag and the form, so
        // returning to the screen allows a new attempt.
        if (loginCall != null) {
            loginCall.cancel();
            loginCall = null;
            isSigningIn = false;
            showProgress(false);
        }
    }
}
