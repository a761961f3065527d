/*
 * Shows one web page in a WebView, taking the address from the "Url" extra and the screen title
 * from "Title". The page stays hidden behind a loading view until PageClient reports that it
 * finished without an error. A load error instead opens a dialog, and dismissing it leaves the
 * screen through a back press.
 */
package org.pridara.duchinese.ui.views.settings;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.pridara.duchinese.R;

public class UserWebActivity extends AppCompatActivity {
  private WebView webView;
  private View loadingView;

  class PageClient extends WebViewClient {
    /**
     * Set on the first error and never cleared, so a page that finishes later still keeps the
     * loading view up.
     */
    private boolean hasError;

    @Override
    public void onPageFinished(WebView view, String url) {
      super.onPageFinished(view, url);
      if (!hasError) {
        updateContentVisibility(UserWebActivity.this, true);
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
      super.onReceivedError(view, errorCode, description, failingUrl);
      hasError = true;
      // The dialog is shown only while the activity hosting the WebView is not finishing.
      AppCompatActivity activity = (AppCompatActivity)view.getContext();
      if (activity != null && !activity.isFinishing()) {
        UserWebActivity.this.showLoadErrorDialog(UserWebActivity.this);
      }
    }
  }

  private static void showLoadErrorDialog(UserWebActivity activity)
  {
    activity.showErrorDialog();
  }

  private static void updateContentVisibility(UserWebActivity activity, boolean visible)
  {
    activity.setContentVisible(visible);
  }

  private void onErrorDialogDismissed(DialogInterface dialog)
  {
    onBackPressed();
  }

  /**
   * The WebView becomes INVISIBLE rather than GONE, so it keeps its layout space while loading.
   */
  private void setContentVisible(boolean visible) {
    webView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    loadingView.setVisibility(visible ? View.GONE : View.VISIBLE);
  }

  private void showErrorDialog() {
    new AlertDialog.Builder(UserWebActivity.this, 2132017162)
        .setTitle(2131952495)
        .setMessage(2131952131)
        .setPositiveButton("OK", null)
        .setOnDismissListener(this::onErrorDialogDismissed).show();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(2131558455);
    loadingView = findViewById(R.id.loading_view);
    webView = (WebView) findViewById(R.id.activity_webviewer);
    webView.setWebViewClient(new PageClient());
    // Content is hidden before loadUrl, so the loading view shows until onPageFinished.
    setContentVisible(false);

    String url = getIntent().getStringExtra("Url");
    webView.loadUrl(url);
    String title = getIntent().getStringExtra("Title");
    setTitle(title);
  }
}
