/*
 * Registers a new account from an email, a password, a terms checkbox and a required newsletter
 * choice. attemptSignUp validates all four locally, then calls UserSession.signUp with the opt-in
 * flag; success replaces this screen with UserSignUpSuccessfulActivity, and failure either shows a
 * dialog or puts server messages on the email and password fields. isSigningUp and signUpCall are
 * shared by the submit path, the error handler and onStop, which cancels a request still running.
 * Every view listener is a lambda forwarding to a private handler, and callbacks reach the
 * activity through a WeakReference and the static ...From helpers.
 */
package org.pridara.duchinese.views.settings;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import core.AccountApi;
import core.UserSession;

import java.lang.ref.WeakReference;

import network.Cancelable;

import org.pridara.duchinese.R;

import util.CoverImageLoader;

public class UserSignUpActivity extends AppCompatActivity {
    /**
     * Fetched in onCreate; attemptSignUp sends the request through it.
     */
    private UserSession accountService;

    private EditText emailField;
    private EditText passwordField;
    private CheckBox termsCheckbox;
    private TextView newsletterText;
    private RadioButton newsletterOptIn;
    /**
     * The two newsletter choices; one must be checked before submitting, and only the opt-in state
     * is sent.
     */
    private RadioButton newsletterOptOut;

    private View progressView;
    private View loginFormView;

    /**
     * Blocks a second submission while one is in flight. The success and failure handlers clear it,
     * and so does onStop when it cancels the request.
     */
    private boolean isSigningUp = false;
    /**
     * Handle of the sign-up request, set when it is sent; onStop cancels it when non-null.
     */
    private Cancelable signUpCall = null;

    /**
     * Validates newsletter, terms, password and email in that order; each failure overwrites
     * focusView, so focus lands on the last failing field and the priority runs email, password,
     * terms, newsletter. Example: terms unchecked and an email without @ set both errors and focus
     * the email field.
     */
    private void attemptSignUp() {
        if (isSigningUp) {
            return;
        }

        // All four error marks are cleared first, so only the problems of this attempt remain
        // shown.
        emailField.setError(null);
        passwordField.setError(null);
    	termsCheckbox.setError(null);
        newsletterText.setError(null);

        String email = emailField.getText().toString();
        String password = passwordField.getText().toString();
        boolean cancel = false;
        View focusView = null;

        if (!newsletterOptIn.isChecked() && !newsletterOptOut.isChecked()) {
            newsletterText.setError(getString(R.string.error_field_required));
            focusView = newsletterText;
            cancel = true;
        }

    	if (!termsCheckbox.isChecked()) {
    		termsCheckbox.setError(getString(R.string.error_field_required));
    		focusView = termsCheckbox;
    		cancel = true;
    	}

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
            focusView.requestFocus();
        } else {
            showProgress(true);
            isSigningUp = true;
            // Only the opt-in button is read, since validation has already ensured one of the two
            // is checked.
            boolean subscribe = newsletterOptIn.isChecked();
            // Weak reference so a pending request does not keep a closed screen alive; each
            // callback does nothing once it is gone.
            final WeakReference<UserSignUpActivity> activityRef = new WeakReference<>(this);
            signUpCall = accountService.signUp(email, password, subscribe, new AccountApi.SignUpCallback() {
                @Override
                public void onSuccess() {
                    UserSignUpActivity activity = activityRef.get();
                    if (activity != null) {
                        UserSignUpActivity.showSignUpSuccessFrom(activity, email);
                    }
                }

                // The server can report a general error or separate email and password messages;
                // showSignUpError decides which is shown.
                @Override
                public void onFailure(String error, String emailError, String passwordError) {
                    UserSignUpActivity activity = activityRef.get();
                    if (activity != null) {
                        UserSignUpActivity.showSignUpErrorFrom(activity, error, emailError, passwordError);
                    }
                }
            });
        }
    }

    /**
     * Finishes this screen so sign-up and sign-in do not pile up on the back stack.
     */
    private void openSignIn() {
        Intent intent = new Intent(this, UserLoginActivity.class);
        this.startActivity(intent);
        this.finish();
    }

    /**
     * After the lifecycle guard it starts the success screen with the address and finishes, so the
     * flag and spinner are not reset here.
     */
    private void showSignUpSuccess(String emailAddress) {
        if (this.isFinishing()) {
            return;
        }
        if (this.isDestroyed()) {
            return;
        }
        Intent successIntent = new Intent(this, UserSignUpSuccessfulActivity.class);
        successIntent.putExtra("EmailAddress", emailAddress);
        startActivity(successIntent);
        finish();
    }

    /**
     * Only requires an @ somewhere in the text.
     */
    private boolean isEmailValid(String email) {
        return email.contains("@");
    }

    /**
     * Same 8 to 72 character range as sign-in: 7 fails, 72 passes, 73 fails.
     */
    private boolean isPasswordValid(String password) {
        return password.length() >= 8 && password.length() <= 72;
    }

    /**
     * Submits for action id R.id.login or 0 and consumes the event; other ids return false for
     * default handling.
     */
    private boolean onPasswordEditorAction(TextView view, int id, KeyEvent keyEvent) {
        if (id != R.id.login && id != 0) {
            return false;
        } else {
            attemptSignUp();
            return true;
        }
    }

    /**
     * Clicking the checkbox, checked or not, removes the terms error so it does not linger after
     * the user reacts.
     */
    private void onTermsClicked(View view) {
        this.termsCheckbox.setError(null);
    }

    private void onTosClicked(View view) {
        this.openTermsOfService();
    }

    private void onPrivacyClicked(View view) {
        this.openPrivacyPolicy();
    }

    /**
     * Either radio button clears the newsletter error.
     */
    private void onOptInClicked(View view) {
        newsletterText.setError(null);
    }

    private void onOptOutClicked(View view) {
        newsletterText.setError(null);
    }

    private void onSignUpButtonClicked(View view) {
        attemptSignUp();
    }

    private void onSignInLinkClicked(View view) {
        this.openSignIn();
    }

    /**
     * Opens the privacy policy in whatever app handles ACTION_VIEW for that address.
     */
    private void openPrivacyPolicy() {
        String privacyUri = "https://app.example/privacy_policy";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacyUri));
        this.startActivity(intent);
    }

    private void openTermsOfService() {
        String termsOfServiceUrl = "https://app.example/tos";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsOfServiceUrl));
        this.startActivity(intent);
    }

    private void enableHomeUp() {
        ActionBar actionBar = this.j0();
        actionBar.s(true);
    }

    /**
     * A general error wins: it alone is shown in a dialog and any field errors are ignored.
     * Otherwise each field message is set on its field; password asks for focus last, so with both
     * present the password field ends focused.
     */
    private void showSignUpError(String error, String emailError, String passwordError) {
        if (this.isFinishing()) {
            return;
        }
        if (this.isDestroyed()) {
            return;
        }
        isSigningUp = false;
        showProgress(false);
        if (error != null) {
            new AlertDialog.Builder(this)
                    .s(R.string.title_dialog_sign_up_failed)
                    .h(error)
                    .o(android.R.string.ok, null)
                    .v();
        } else {
            if (emailError != null) {
                emailField.setError(emailError);
                emailField.requestFocus();
            }
            if (passwordError != null) {
                passwordField.setError(passwordError);
                passwordField.requestFocus();
            }
        }
    }

    /**
     * Same fade as in sign-in: visibility is set at once and again at animation end from the
     * captured show value.
     */
    @TargetApi(13)
    private void showProgress(final boolean show) {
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
     * Static entry points so the callbacks act on the instance taken from the weak reference.
     */
    static void showSignUpErrorFrom(UserSignUpActivity activity, String error, String emailError, String passwordError) {
        activity.showSignUpError(error, emailError, passwordError);
    }

    static void showSignUpSuccessFrom(UserSignUpActivity activity, String emailAddress) {
        activity.showSignUpSuccess(emailAddress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_user_sign_up);
        this.enableHomeUp();
        accountService = UserSession.getInstance(this);
        emailField = this.findViewById(R.id.email);
        passwordField = this.findViewById(R.id.password);
        // Final alias captured by the lambdas below.
        final UserSignUpActivity activity = this;
        passwordField.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            return activity.onPasswordEditorAction(v, actionId, event);
        });
    	termsCheckbox = this.findViewById(R.id.terms_checkbox);
        termsCheckbox.setOnClickListener((View view) -> {
            activity.onTermsClicked(view);
        });
        // Hands the terms checkbox and the two click actions, terms of service and privacy policy,
        // to CoverImageLoader.setUpTermsLinks.
        CoverImageLoader.setUpTermsLinks(
        		this,
        		termsCheckbox,
        		(View view) -> activity.onTosClicked(view),
        		(View view) -> activity.onPrivacyClicked(view));
        newsletterText = findViewById(R.id.newsletter_text);
        newsletterOptIn = findViewById(R.id.newsletter_opt_in);
        newsletterOptOut = findViewById(R.id.newsletter_opt_out);
        newsletterOptIn.setOnClickListener((View view) -> {
            activity.onOptInClicked(view);
        });
        newsletterOptOut.setOnClickListener((View view) -> {
            activity.onOptOutClicked(view);
        });
        Button signInButton = this.findViewById(R.id.email_sign_in_button);
        signInButton.setOnClickListener((View view) -> {
            activity.onSignUpButtonClicked(view);
        });
        loginFormView = this.findViewById(R.id.login_form);
        progressView = this.findViewById(R.id.login_progress);
        View signInLinkButton = this.findViewById(R.id.sign_in_link);
        signInLinkButton.setOnClickListener((View view) -> {
            activity.onSignInLinkClicked(view);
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
        // Leaving the screen cancels a running sign-up and resets the flag and form so a later
        // visit can submit again.
        if (signUpCall != null) {
            signUpCall.cancel();
            signUpCall = null;
            isSigningUp = false;
            showProgress(false);
        }
    }
}
