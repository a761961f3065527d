/*
 * Account settings screen that shows the signed-in email and offers four actions: edit the profile
 * in a web view, refresh by syncing, sign out, and delete the account. Sign-out and deletion each
 * run through UserManager as one Volley request kept in pendingRequest, which is cancelled on stop
 * or when the next account request starts. Replies come back through AuthCallback objects that
 * reach the fragment only through a WeakReference and then open a dialog; the success dialogs
 * finish the host activity when dismissed. Sign-out uses a modal LoadingDialog, while sync and
 * deletion use the inline cross-fade in showLoading.
 */
package org.pridara.duchinese.ui.fragments.settings;

import app.widgets.LoadingDialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.content2.Analytics;
import app.net.ApiClient;

import com.android.volley.Request;

import java.lang.ref.WeakReference;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.AccountService;
import org.pridara.duchinese.models.SyncManager;
import org.pridara.duchinese.models.UserManager;
import org.pridara.duchinese.ui.views.settings.UserWebActivity;

public class UserAccountFragment extends Fragment {
    /**
     * The sign-out or delete request still in flight, or null; only one is kept, because starting
     * another cancels the previous one.
     */
    private Request pendingRequest = null;

    private View contentView;
    private View progressView;
    private TextView statusText;

    /**
     * Null until showProgressDialog first runs; dismissProgressDialog checks for null before
     * dismissing.
     */
    private AlertDialog loadingDialog = null;

    /**
     * Cancelling here means Volley drops a sign-out or delete reply that arrives after the screen
     * leaves the foreground, so it opens no dialog on a stopped fragment.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.logUserAccountViewOpened();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_account, container, false);

        // The email is filled in only while an activity is attached, since UserManager.getInstance
        // is given the activity; otherwise the field keeps the layout's text.
        if (getActivity() != null) {
            UserManager userManager = UserManager.getInstance(getActivity());
            TextView emailText = view.findViewById(R.id.email_text);
            emailText.setText(userManager.getEmail());
        }

        // showLoading reads these three views, so it must not run before onCreateView has set
        // them.
        contentView = view.findViewById(R.id.content_view);
        statusText = view.findViewById(R.id.status_text);
        progressView = view.findViewById(R.id.progress);

        view.findViewById(R.id.delete_account).setOnClickListener(this::onDeleteAccountClicked);
        view.findViewById(R.id.edit_profile).setOnClickListener(this::onEditProfileClicked);
        view.findViewById(R.id.refresh_account).setOnClickListener(this::onRefreshClicked);
        view.findViewById(R.id.sign_out).setOnClickListener(this::onSignOutClicked);

        return view;
    }

    private void onDeleteAccountClicked(View view) {
        syncThenDeleteAccount();
    }

    private void onEditProfileClicked(View view) {
        openEditProfile();
    }

    private void onRefreshClicked(View view) {
        refreshAccount();
    }

    private void onSignOutClicked(View view) {
        confirmSignOut();
    }

    /**
     * Shown after a successful sign-out; dismissing it in any way, including the OK button,
     * finishes the host activity.
     */
    private void showSignedOutDialog() {
        if (getActivity() == null) {
            return;
        }

        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle(R.string.dialog_signed_out_title)
                .setMessage(R.string.dialog_signed_out_message)
                .setPositiveButton("OK",
                        null)
                .setOnDismissListener(dialog -> {
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * Used for delete failures; dismissing it runs showLoading(false, null) to undo the inline
     * loading state that deleteAccount set up.
     */
    private void showErrorMessage(String message) {
        if (getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle(R.string.dialog_error_title)
                .setMessage(message)
                .setPositiveButton("OK",
                        null)
                .setOnDismissListener(dialog -> showLoading(false, null))
                .show();
    }

    private void showAccountDeletedDialog() {
        if (getActivity() == null) {
            return;
        }

        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle(R.string.dialog_delete_account_success_title)
                .setMessage(R.string.dialog_delete_account_success_message)
                .setPositiveButton("OK",
                        null)
                .setOnDismissListener(dialog -> {
                    showLoading(false, null);
                    if (getActivity() != null) {
                        getActivity().finish();
                    }
                })
                .show();
    }

    /**
     * requireContext throws if the fragment is detached, and each call overwrites the previous
     * dialog reference.
     */
    private void showProgressDialog(String message) {
        loadingDialog = new LoadingDialog(requireContext(), message, null);
        loadingDialog.show();
    }

    private void dismissProgressDialog() {
        if (loadingDialog == null) {
            return;
        }

        loadingDialog.dismiss();
    }

    /**
     * getResources inside showLoading throws once the fragment is detached, so a sync that
     * completes after detach is ignored here.
     */
    private void hideLoading() {
        if (getActivity() != null) {
            showLoading(false, null);
        }
    }

    /**
     * Cross-fades between contentView and progressView over the short animation time, setting each
     * view's end visibility both at once and again when its fade ends.
     */
    private void showLoading(final boolean visible, final String message) {
        // The status text is set before the early returns, so a new message still appears when no
        // animation is needed.
        if (visible && message != null) {
            statusText.setText(message);
        }
        // These checks make the call do nothing when contentView already has the visibility this
        // call would give it, so repeated calls do not restart the fades.
        if (visible && contentView.getVisibility() == View.VISIBLE) return;
        if (!visible && contentView.getVisibility() == View.GONE) return;

        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        progressView.setVisibility(visible ? View.GONE : View.VISIBLE);
        progressView.animate()
                .setDuration(shortAnimTime)
                .alpha(visible ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(visible ? View.GONE : View.VISIBLE);
                    }
                });

        contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
        contentView.animate()
                .setDuration(shortAnimTime)
                .alpha(visible ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        contentView.setVisibility(visible ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * The positive button carries the cancel label and does nothing; only the negative, continue
     * button calls signOut.
     */
    private void confirmSignOut() {
        if (getActivity() == null) {
            return;
        }
        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle(R.string.dialog_sign_out_title)
                .setMessage(R.string.dialog_sign_out_message)
                .setPositiveButton(R.string.dialog_sign_out_cancel_button,
                        null)
                .setNegativeButton(R.string.dialog_sign_out_continue_button,
                        (dialog, which) -> signOut())
                .show();
    }

    /**
     * Opens the profile editor in UserWebActivity at the API base URI plus user/edit, passed in
     * the Url and Title extras.
     */
    private void openEditProfile() {
        if (getActivity() == null) {
            return;
        }

        Intent intent = new Intent(getActivity(), UserWebActivity.class);
        Uri.Builder builder = ApiClient.getInstance(getActivity()).baseUri()
                .appendEncodedPath("user/edit");
        UserManager user = UserManager.getInstance(getActivity());
        // Registered users get their uuid and token as the user[uuid] and user[token] query
        // parameters, encoded by Uri.Builder; otherwise the plain edit URL is opened.
        if (user != null && user.isRegistered()) {
            builder.appendQueryParameter("user[uuid]", user.getUuid());
            builder.appendQueryParameter("user[token]", user.getToken());
        }

        intent.putExtra("Url", builder.toString());
        intent.putExtra("Title", getString(R.string.heading_edit_profile));
        startActivity(intent);
    }

    private void refreshAccount() {
        if (getActivity() == null) {
            return;
        }
        // The sync callback takes no result, so the loading state is undone the same way after any
        // sync.
        showLoading(true, getString(R.string.progress_refreshing_account));
        final SyncManager manager = SyncManager.getInstance(getActivity());
        manager.sync(() -> {
            hideLoading();
        });
    }

    private void syncThenDeleteAccount() {
        if (getActivity() == null) {
            return;
        }

        // Pending local changes are synced before deletion; when nothing is pending, the delete
        // request starts at once.
        SyncManager syncManager = SyncManager.getInstance(getActivity());
        if (syncManager.isPending()) {
            this.showLoading(true, getString(R.string.progress_syncing));
            syncManager.sync(new SyncManager.SyncCallback() {
                @Override
                public void onDone() {
                    // fragment may have detached
                    if (getActivity() == null) {
                        return;
                    }
                    deleteAccount();
                }
            });
        } else {
            deleteAccount();
        }
    }

    private void signOut() {
        showProgressDialog(getString(R.string.dialog_progress_signout));

        // Cancelling first keeps pendingRequest to a single request, so an older delete or
        // sign-out reply cannot open its dialog over this one.
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }

        // The callback holds the fragment only weakly, so a slow request does not keep a destroyed
        // fragment alive; each branch skips its UI work once the fragment has been collected.
        final WeakReference<UserAccountFragment> weakFragment = new WeakReference<>(this);

        pendingRequest = UserManager.getInstance(getActivity()).signOut(new AccountService.AuthCallback() {
            @Override
            public void onError(String errorMessage) {
                UserAccountFragment fragment = weakFragment.get();
                if (fragment != null) {
                    fragment.dismissProgressDialog();
                    // Errors use showError, which does not close the screen, so the user stays
                    // here after a failed sign-out.
                    fragment.showError(errorMessage);
                }
            }

            @Override
            public void onSuccess() {
                UserAccountFragment fragment = weakFragment.get();
                if (fragment != null) {
                    fragment.dismissProgressDialog();
                    fragment.showSignedOutDialog();
                }
            }
        });
    }

    /**
     * Uses the inline loading state instead of a dialog; both outcomes end in a dialog whose
     * dismissal runs showLoading(false, null).
     */
    private void deleteAccount() {
        showLoading(true, getString(R.string.progress_delete_account));

        if (pendingRequest != null) {
            pendingRequest.cancel();
        }

        final WeakReference<UserAccountFragment> weakFragment = new WeakReference<>(this);
        pendingRequest = UserManager.getInstance(getActivity()).deleteAccount(new AccountService.AuthCallback() {
            @Override
            public void onError(String errorMessage) {
                UserAccountFragment fragment = weakFragment.get();
                if (fragment != null) {
                    fragment.showErrorMessage(errorMessage);
                }
            }

            @Override
            public void onSuccess() {
                UserAccountFragment fragment = weakFragment.get();
                if (fragment != null) {
                    fragment.showAccountDeletedDialog();
                }
            }
        });
    }

    /**
     * Unlike showErrorMessage, this dialog changes no loading state when dismissed, because
     * sign-out has already dismissed its progress dialog.
     */
    private void showError(String errorMessage) {
        if (getActivity() == null) {
            return;
        }

        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle(R.string.error_generic_title)
                .setMessage(errorMessage)
                .setPositiveButton("OK", null)
                .show();
    }
}
