/*
 * Shows a web page in a WebView, taking its URL and screen title from the launching Intent's "Url"
 * and "Title" extras. A progress bar covers the page until LoadingWebViewClient reports that
 * loading finished. If an error arrives first, the page stays hidden and a load-failed dialog
 * appears instead, and closing that dialog leaves the screen through onBackPressed.
 */
package org.pridara.duchinese.views.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.pridara.duchinese.R;

public class UserWebActivity extends AppCompatActivity {
    private WebView webView;
    private View progressBar;

    /**
     * Tracks failure for one client instance. onPageFinished still fires after an error, so
     * pageFailed stops an error page from replacing the progress bar.
     */
    class LoadingWebViewClient extends WebViewClient {
        private boolean pageFailed;

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (!pageFailed) {
                setContentVisible(UserWebActivity.this, true);
            }
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            pageFailed = true;
            // The dialog is skipped when the hosting activity is null or already finishing,
            // because a dialog cannot be shown for it then.
            final AppCompatActivity activity = (AppCompatActivity) view.getContext();
            if (activity != null && !activity.isFinishing()) {
                showLoadError(UserWebActivity.this);
            }
        }
    }

    /**
     * Every way of closing the dialog, including the OK button with its null listener, goes
     * through the dismiss listener and so leaves the screen.
     */
    private void showLoadFailedDialog() {
        new AlertDialog.Builder(this)
                .s(R.string.title_dialog_load_failed)
                .g(R.string.message_dialog_load_failed)
                .o(android.R.string.ok, null)
                .setOnDismissListener(this::onLoadErrorDismissed)
                .v();
    }

    private void onLoadErrorDismissed(DialogInterface dialog) {
        onBackPressed();
    }

    /**
     * Passing true shows the page and removes the spinner from layout. Passing false keeps the
     * WebView's space (INVISIBLE) while the spinner shows.
     */
    private void setLoadingState(boolean finished) {
        webView.setVisibility(finished ? View.VISIBLE : View.INVISIBLE);
        progressBar.setVisibility(finished ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_web);

        progressBar = findViewById(R.id.webview_progress_bar);
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new LoadingWebViewClient());
        // Enters the loading state before loadUrl so the blank WebView is never visible.
        setLoadingState(false);

        Intent intent = getIntent();
        final String url = intent.getStringExtra("Url");
        webView.loadUrl(url);
        setTitle(intent.getStringExtra("Title"));
    }

    static void setContentVisible(UserWebActivity Arg1, boolean Arg2) {
        Arg1.setLoadingState(Arg2);
    }

    static void showLoadError(UserWebActivity Arg1) {
        Arg1.showLoadFailedDialog();
    }
}
