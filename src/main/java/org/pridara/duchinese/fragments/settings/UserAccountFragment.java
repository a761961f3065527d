/*
 * Account settings screen that shows the signed-in email and offers four actions: log out, change
 * password, force a sync and delete the account. Long operations either swap the list container
 * for an inline progress view through showProgress or, for deletion, open a modal progress dialog
 * kept in progressDialog. Log-out first runs a sync when SyncManager reports pending changes, then
 * calls logOut. Log-out and deletion keep their network call in pendingRequest, so a newer request
 * cancels the older one. Results come back through callbacks that hold the fragment only weakly
 * and then show a success or failure dialog.
 */
package org.pridara.duchinese.fragments.settings;

import network.Cancelable;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import dialogs.SyncProgressDialog;

import java.lang.ref.WeakReference;

import org.pridara.duchinese.R;
import org.pridara.duchinese.views.settings.UserWebActivity;

import account.AccountApi;
import account.SyncManager;
import account.UserSession;

import api.ApiClient;

import util.Analytics;

public class UserAccountFragment extends Fragment {

    /**
     * Set in onAttach from the host context, which must implement the interface, and cleared again
     * in C1.
     */
    private OnFragmentInteractionListener listener;
    private View progressView;
    private TextView progressText;
    private View listContainer;
    /**
     * Handle of the latest log-out or delete request; each new request cancels the previous one
     * first, and S1 cancels it as well.
     */
    private Cancelable pendingRequest = null;
    /**
     * Modal dialog that exists only while an account deletion runs; dismissDialog closes it.
     */
    private AlertDialog progressDialog = null;

    /**
     * Keeps the dialog in progressDialog so dismissDialog can close it when the delete callback
     * arrives.
     */
    private void showProgressDialog(String title) {
        progressDialog = new SyncProgressDialog(v2(), title, null);
        progressDialog.show();
    }

    /**
     * Cross-fades between the list container and the progress view over the platform short
     * animation time. A null text keeps the previous label, and every hide call passes null. Each
     * view's visibility is set again in onAnimationEnd, so it ends in the requested state once its
     * fade completes.
     */
    private void showProgress(boolean show, String text) {
        if (show && text != null) {
            progressText.setText(text);
        }
        // Nothing to animate when the progress view is already in the requested state
        if (!show && progressView.getVisibility() == View.GONE) {
            return;
        }
        // The label was already updated above, so a second forceSync tap while syncing only
        // refreshes the text and starts no new fade.
        if (show && progressView.getVisibility() == View.VISIBLE) {
            return;
        }
        // The duration is read on every call, so both fades in one call share the same length.
        int animDuration = M0().getInteger(android.R.integer.config_shortAnimTime);
        listContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        listContainer.animate().setDuration(animDuration)
                .alpha(show ? 0 : 1)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        listContainer.setVisibility(show ? View.GONE : View.VISIBLE);
                    }
                });
        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
        progressView.animate().setDuration(animDuration)
                .alpha(show ? 1 : 0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    }
                });
    }

    /**
     * Does nothing when no deletion dialog was ever opened; B1 calls it unconditionally.
     */
    private void dismissDialog() {
        if (progressDialog == null) {
            return;
        }
        progressDialog.dismiss();
    }

    /**
     * Drops the listener reference taken in onAttach.
     */
    @Override
    public void C1() {
        super.C1();
        listener = null;
    }

    /**
     * Cancels any in-flight log-out or delete request held in pendingRequest.
     */
    @Override
    public void S1() {
        super.S1();
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
    }

    /**
     * Closes the deletion progress dialog if one was shown.
     */
    @Override
    public void B1() {
        super.B1();
        dismissDialog();
    }

    /**
     * Throws a RuntimeException at once when the host context does not implement
     * OnFragmentInteractionListener.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            listener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Reports a screen view to Analytics, passing the result of r0().
     */
    @Override
    public void u1(Bundle savedInstanceState) {
        super.u1(savedInstanceState);
        Analytics.trackScreenView(r0());
    }

    /**
     * Inflates the layout without attaching it to the container and fills in the session email
     * only when k0() returns non-null. It then caches the three views that showProgress toggles
     * and wires the four action rows to their handlers.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(
                R.layout.fragment_user_account,
                container,
                false
        );
        if (k0() != null) {
            UserSession session = UserSession.getInstance(k0());
            TextView userEmail = view.findViewById(R.id.user_email);
            userEmail.setText(session.getEmail());
        }

        // These must be assigned before any click handler can reach showProgress, which
        // dereferences them.
        progressView = view.findViewById(R.id.user_account_progress);
        progressText = view.findViewById(R.id.user_account_progress_text);
        listContainer = view.findViewById(R.id.list_container);

        view.findViewById(R.id.user_log_out).setOnClickListener(this::onLogOutClicked);
        view.findViewById(R.id.user_change_password).setOnClickListener(this::onChangePasswordClicked);
        view.findViewById(R.id.user_force_sync).setOnClickListener(this::onForceSyncClicked);
        view.findViewById(R.id.user_delete_account).setOnClickListener(this::onDeleteAccountClicked);
        return view;
    }

    private void onLogOutClicked(View view) {
        logOutWithSync();
    }

    private void onChangePasswordClicked(View view) {
        openChangePassword();
    }

    private void onForceSyncClicked(View view) {
        forceSync();
    }

    private void onDeleteAccountClicked(View view) {
        showDeleteAccountDialog();
    }

    /**
     * Runs as the forceSync completion callback and skips the fade when k0() returns null.
     */
    private void hideSyncProgress() {
        if (k0() == null) {
            return;
        }
        showProgress(false, null);
    }

    /**
     * The lambda passed to m runs onDeleteSuccessDismissed, which finishes the object k0()
     * returns.
     */
    private void showDeleteSuccessDialog() {
        if (k0() == null) {
            return;
        }
        new AlertDialog.Builder(k0())
                .s(R.string.title_dialog_account_delete_success)
                .g(R.string.message_dialog_account_delete_success)
                .o(android.R.string.ok, null)
                .m((dialog) -> onDeleteSuccessDismissed(dialog))
                .v();
    }

    /**
     * Calls finish() on k0()'s result, re-checking for null because this runs later than the
     * delete callback.
     */
    private void onDeleteSuccessDismissed(DialogInterface dialog) {
        if (k0() == null) {
            return;
        }
        k0().finish();
    }

    /**
     * Shows the error text from the failure callback under the delete-failed title. Unlike the
     * success path it finishes nothing, so the account screen stays open.
     */
    private void showDeleteFailedDialog(String message) {
        if (k0() == null) {
            return;
        }
        new AlertDialog.Builder(k0())
                .s(R.string.message_dialog_account_delete_failed)
                .h(message)
                .o(android.R.string.ok, null)
                .v();
    }

    /**
     * The log-out progress view stays up behind this dialog until its dismissal runs
     * hideSignOutFailed, which fades it out.
     */
    private void showSignOutFailedDialog(String message) {
        if (k0() == null) {
            return;
        }
        new AlertDialog.Builder(k0())
                .s(R.string.title_dialog_sign_out_failed)
                .h(message)
                .o(android.R.string.ok, null)
                .m((dialog) -> hideSignOutFailed(dialog))
                .v();
    }

    private void hideSignOutFailed(DialogInterface dialog) {
        showProgress(false, null);
    }

    /**
     * The OnDismissListener hides the progress view and then finishes k0()'s result, checking k0()
     * again because it may return null by the time the dialog goes away.
     */
    private void showSignOutSuccessDialog() {
        if (k0() == null) {
            return;
        }

        new AlertDialog.Builder(k0())
                .s(R.string.title_dialog_sign_out_successful)
                .g(R.string.message_dialog_sign_out_successful)
                .o(android.R.string.ok, null)
                .m(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        showProgress(false, null);
                        if (k0() != null) {
                            k0().finish();
                        }
                    }
                })
                .v();
    }

    /**
     * The option labelled "no" has a null handler, while the "yes" option goes through
     * confirmDeleteAccount to deleteAccount.
     */
    private void showDeleteAccountDialog() {
        if (k0() == null) {
            return;
        }
        new AlertDialog.Builder(k0())
                .s(R.string.title_dialog_account_delete)
                .g(R.string.message_dialog_account_delete)
                .o(R.string.option_no_dialog_account_delete, null)
                .j(R.string.option_yes_dialog_account_delete, (dialog, which) -> confirmDeleteAccount(dialog, which))
                .v();
    }

    private void confirmDeleteAccount(DialogInterface dialog, int which) {
        deleteAccount();
    }

    /**
     * Builds the change-password URL from ApiClient's base URI plus the configured path and hands
     * it to UserWebActivity under the "Url" extra, with a "Title" extra.
     */
    private void openChangePassword() {
        if (k0() == null) {
            return;
        }
        Intent intent = new Intent(k0(), UserWebActivity.class);
        Uri.Builder builder = ApiClient.getInstance(k0())
                .getBaseUriBuilder()
                .appendEncodedPath(S0(R.string.server_users_change_password_path));

        UserSession session = UserSession.getInstance(k0());
        if (session != null && session.isLoggedIn()) {
            // Credentials are added as user[uuid] and user[token] query parameters only for a
            // logged-in session; otherwise the URL carries none.
            builder.appendQueryParameter("user[uuid]", session.getUuid());
            builder.appendQueryParameter("user[token]", session.getToken());
        }
        intent.putExtra("Url", builder.toString());
        intent.putExtra("Title", S0(R.string.title_activity_user_change_password));

        startActivity(intent);
    }

    /**
     * Shows the inline progress with the syncing message; hideSyncProgress fades it out when the
     * sync finishes.
     */
    private void forceSync() {
        if (k0() == null) {
            return;
        }
        showProgress(true, S0(R.string.message_syncing));
        SyncManager.getInstance(k0()).sync(() -> hideSyncProgress());
    }

    /**
     * With no pending changes logOut runs at once. Otherwise it runs from the sync callback, and
     * only if k0() still returns non-null.
     */
    private void logOutWithSync() {
        if (k0() == null) {
            return;
        }
        SyncManager syncManager = SyncManager.getInstance(k0());
        // Pending changes are synced before the session is ended
        if (syncManager.hasPendingChanges()) {
            showProgress(true, S0(R.string.action_log_out_syncing));
            syncManager.sync(new SyncManager.SyncCallback() {
                @Override
                public void onComplete() {
                    if (k0() != null) {
                        logOut();
                    }
                }
            });
        } else {
            logOut();
        }
    }

    /**
     * Opens the modal progress dialog, cancels any earlier request and starts deletion through
     * UserSession. When the fragment is still reachable, the callback closes the dialog and shows
     * the success or failure dialog.
     */
    private void deleteAccount() {
        showProgressDialog(S0(R.string.action_delete_loading));
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        // The weak reference keeps the pending request from holding the fragment in memory; if the
        // fragment has been collected, the result is dropped.
        final WeakReference<UserAccountFragment> fragmentRef = new WeakReference<>(this);
        pendingRequest = UserSession.getInstance(k0()).deleteAccount(new AccountApi.AccountCallback() {
            @Override
            public void onSuccess() {
                UserAccountFragment frag = fragmentRef.get();
                if (frag != null) {
                    frag.dismissDialog();
                    frag.showDeleteSuccessDialog();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                UserAccountFragment frag = fragmentRef.get();
                if (frag != null) {
                    frag.dismissDialog();
                    frag.showDeleteFailedDialog(errorMessage);
                }
            }
        });
    }

    /**
     * Follows the same request pattern as deleteAccount but uses the inline progress view, which
     * the result dialogs hide when dismissed.
     */
    private void logOut() {
        showProgress(true, S0(R.string.action_logging_out));
        if (pendingRequest != null) {
            pendingRequest.cancel();
        }
        final WeakReference<UserAccountFragment> fragmentRef = new WeakReference<>(this);
        pendingRequest = UserSession.getInstance(k0()).logOut(new AccountApi.AccountCallback() {
            @Override
            public void onSuccess() {
                UserAccountFragment frag = fragmentRef.get();
                if (frag != null) {
                    frag.showSignOutSuccessDialog();
                }
            }

            @Override
            public void onFailure(String errorMessage) {
                UserAccountFragment frag = fragmentRef.get();
                if (frag != null) {
                    frag.showSignOutFailedDialog(errorMessage);
                }
            }
        });
    }

    /**
     * Marker interface that the host must implement; it declares no methods.
     */
    public interface OnFragmentInteractionListener {
    }
}
