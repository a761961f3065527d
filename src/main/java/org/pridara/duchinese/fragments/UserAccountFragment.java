/*
 * Shows the signed-in account's email and offers three actions: log out, change the password in a
 * web screen, and force a sync. Logging out first syncs when SyncManager reports pending changes,
 * then calls UserAccount.logOut through a listener that holds the fragment only weakly. Every one
 * of these actions shows the progress panel through setProgressVisible, which cross-fades it
 * against the list, and the result dialogs bring the list back when dismissed. The view fields are
 * assigned in onCreateView, and they must exist before any progress change runs.
 */
package org.pridara.duchinese.fragments;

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

import java.lang.ref.WeakReference;

import org.pridara.duchinese.R;
import org.pridara.duchinese.core.AccountCallbacks;
import org.pridara.duchinese.core.SyncManager;
import org.pridara.duchinese.core.UserAccount;
import org.pridara.duchinese.network.NetworkManager;
import org.pridara.duchinese.util.ActivityUtils;
import org.pridara.duchinese.views.UserWebActivity;

public class UserAccountFragment extends Fragment {
  /**
   * Handle returned by UserAccount.logOut; it stays null until performLogOut runs, and d0 calls
   * a() on it only when it is non-null.
   */
  private c.a.b.n pendingLogOut = null;
  private View progressView;
  private TextView progressText;
  private View listContainer;

  public UserAccountFragment() {
    // Required empty public constructor
  }

  @Override
  public void Z() {
    super.Z();
  }

  @Override
  public void d0() {
    super.d0();
    if (pendingLogOut != null) pendingLogOut.a();
  }

  @Override
  public void c(Bundle savedInstanceState) {
    super.c(savedInstanceState);
    ActivityUtils.logUserAccountOpened(p());
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_user_account, container, false);

    // The email label is filled only when i() is non-null; otherwise it keeps whatever text the
    // layout gives it.
    if (i() != null) {
      UserAccount account = UserAccount.getInstance(i());

      TextView emailText = view.findViewById(R.id.user_email);
      emailText.setText(account.getEmail());
    }

    progressView = view.findViewById(R.id.user_account_progress);
    progressText = view.findViewById(R.id.user_account_progress_text);
    listContainer = view.findViewById(R.id.list_container);

    view.findViewById(R.id.user_log_out).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        logOut();
      }
    });

    view.findViewById(R.id.user_change_password).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (i() == null) return;

        Intent intent = new Intent(i(), UserWebActivity.class);
        // appendEncodedPath adds the path string exactly as given, without percent-encoding it.
        Uri.Builder builder = NetworkManager.getInstance(i()).getServerUriBuilder()
            .appendEncodedPath(a(R.string.server_users_change_password_path));
        UserAccount account = UserAccount.getInstance(i());
        // Credentials are added only for a logged-in account, so otherwise the page opens with
        // neither user[uuid] nor user[token]; appendQueryParameter percent-encodes both values.
        if (account != null && account.isLoggedIn()) {
          builder.appendQueryParameter("user[uuid]", account.getUuid())
              .appendQueryParameter("user[token]", account.getToken());
        }
        intent.putExtra("Url", builder.toString());
        intent.putExtra("Title", a(R.string.title_activity_user_change_password));
        startActivity(intent);
      }
    });

    view.findViewById(R.id.user_force_sync).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        syncData();
      }
    });

    return view;
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that does not implement the empty listener interface fails right at attach time
    // rather than later.
    if (!(context instanceof OnFragmentInteractionListener)) {
      throw new RuntimeException(
          context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  private void syncData() {
    if (i() == null) return;

    setProgressVisible(true, a(R.string.message_syncing));
    SyncManager.getInstance(i()).sync(new SyncManager.SyncCallback() {
      @Override
      public void onComplete() {
        // The sync may finish after i() has become null; in that case the progress panel is left
        // shown.
        if (i() != null) setProgressVisible(false, null);
      }
    });
  }

  private void logOut() {
    if (i() == null) return;
    SyncManager syncManager = SyncManager.getInstance(i());

    // Sync pending changes before logging out
    if (syncManager.needsSync()) {
      setProgressVisible(true, a(R.string.action_log_out_syncing));
      syncManager.sync(new SyncManager.SyncCallback() {
            @Override
            public void onComplete() {
              // The log-out request starts only once the sync finishes, and it is dropped if i()
              // is null by then.
              if (i() != null) performLogOut();
            }
          });
    } else {
      performLogOut();
    }
  }

  void performLogOut() {
    // When coming from the syncing path the panel is already visible, so this only swaps the
    // message and then returns early.
    setProgressVisible(true, a(R.string.action_logging_out));

    // The fragment is referenced weakly so it can be collected while the request is in flight; the
    // callbacks then do nothing.
    final WeakReference<UserAccountFragment> ref = new WeakReference<>(this);
    pendingLogOut = UserAccount.getInstance(i()).logOut(new AccountCallbacks.LogOutListener() {
      @Override
      public void onSuccess() {
        UserAccountFragment fragment = ref.get();
        if (fragment != null) fragment.showLogOutSuccess();
      }

      @Override
      public void onError(String error) {
        UserAccountFragment fragment = ref.get();
        if (fragment != null) fragment.showLogOutError(error);
      }
    });
  }

  private void setProgressVisible(boolean showProgress, String message) {
    // The message is updated before the early returns, so a new message shows even when the panel
    // is already visible.
    if (showProgress && message != null) progressText.setText(message);

    // Nothing to do if the progress view is already in the requested state
    if (showProgress && progressView.getVisibility() == View.VISIBLE) return;
    if (!showProgress && progressView.getVisibility() == View.GONE) return;

    // Both fades use the platform's short animation time.
    int duration = C().getInteger(android.R.integer.config_shortAnimTime);

    // Each view gets its target visibility at once and fades its alpha. For example, with
    // showProgress true the list becomes GONE and fades toward 0, while the progress panel becomes
    // VISIBLE and fades toward 1.
    listContainer.setVisibility(showProgress ? View.GONE : View.VISIBLE);
    listContainer.animate()
        .setDuration(duration)
        .alpha(showProgress ? 0 : 1)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            // Sets the target visibility again once the fade has finished.
            listContainer.setVisibility(showProgress ? View.GONE : View.VISIBLE);
          }
        });

    progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
    progressView.animate()
        .setDuration(duration)
        .alpha(showProgress ? 1 : 0)
        .setListener(new AnimatorListenerAdapter() {
          @Override
          public void onAnimationEnd(Animator animation) {
            progressView.setVisibility(showProgress ? View.VISIBLE : View.GONE);
          }
        });
  }

  /**
   * Dismissing the success dialog hides the progress panel and then calls finish on i() when i()
   * is non-null.
   */
  private void showLogOutSuccess() {
    if (i() == null) return;
    AlertDialog.Builder builder = new AlertDialog.Builder(i());

    builder.b(R.string.title_dialog_sign_out_successful);
    builder.a(R.string.message_dialog_sign_out_successful);
    builder.c(android.R.string.ok, null);
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        setProgressVisible(false, null);
        if (i() != null) i().finish();
      }
    });

    builder.c();
  }

  /**
   * Shows the error text as the dialog message; dismissing it only restores the list, leaving the
   * user on this screen.
   */
  private void showLogOutError(String error) {
    if (i() == null) return;
    AlertDialog.Builder builder = new AlertDialog.Builder(i());

    builder.b(R.string.title_dialog_sign_out_failed);
    builder.a(error);
    builder.c(android.R.string.ok, null);
    builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
      @Override
      public void onDismiss(DialogInterface dialog) {
        setProgressVisible(false, null);
      }
    });

    builder.c();
  }

  public interface OnFragmentInteractionListener {
  }
}
