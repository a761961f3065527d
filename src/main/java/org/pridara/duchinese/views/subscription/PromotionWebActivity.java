package org.pridara.duchinese.views.subscription;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.i_2;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.pridara.duchinese.R;
import org.pridara.duchinese.views.MainActivity;
import org.pridara.duchinese.views.settings.UserLoginActivity;
import org.pridara.duchinese.views.settings.UserSignUpActivity;

import account.UserSession;

import billing.Product;

import purchase.ProductQuery;

public class PromotionWebActivity extends BillingActivity {
    /**
     * Page scripts can call these annotated methods as DuChinese.closeBrowser() and
     * DuChinese.onSubscriptionChanged().
     */
    public class JavascriptBridge {
        final Context context;

        public JavascriptBridge(Context context) {
            this.context = context;
        }

        @android.webkit.JavascriptInterface
        public void closeBrowser() {
            closeToMain();
        }

        @android.webkit.JavascriptInterface
        public void onSubscriptionChanged() {
            // Builds the local "UserDidChange" intent and hands it to the LocalBroadcastManager
            // for the bridge's context.
            final Intent broadcast = new Intent("UserDidChange");
            LocalBroadcastManager.getInstance(context).d(broadcast);
        }
    }

    class PromotionWebViewClient extends WebViewClient {
        private boolean pageFailed;

        /**
         * Returns true when the app has handled the link and the WebView must not load it. Returns
         * false to let the WebView navigate normally.
         */
        private boolean handleUrl(Uri uri) {
            if ("duchinese".equals(uri.getScheme())) {
                final List<String> segments = uri.getPathSegments();
                if ("subscriptions".equals(uri.getHost()) &&
                        (segments.size() == 2 || segments.size() == 3)) {
                    final String offerId = uri.getEncodedPath().substring(1);
                    selectOffer(PromotionWebActivity.this, offerId);
                } else if ("accounts".equals(uri.getHost()) && segments.size() == 1) {
                    final UserSession session = UserSession.getInstance(PromotionWebActivity.this);
                    // Sign-in and sign-up links are ignored once a user is signed in. Any other
                    // accounts path does nothing.
                    if ("sign_in".equals(segments.get(0)) && !session.isSignedIn()) {
                        final Intent intent = new Intent(PromotionWebActivity.this, UserLoginActivity.class);
                        startActivity(intent);
                    } else if ("sign_up".equals(segments.get(0)) && !session.isSignedIn()) {
                        final Intent intent = new Intent(PromotionWebActivity.this, UserSignUpActivity.class);
                        startActivity(intent);
                    }
                }
                // Every duchinese link is consumed, even an unrecognised one, so the WebView never
                // tries to load the custom scheme.
                return true;
            } else {
                // Links on the starting url's host stay in the WebView. Any other host, or a
                // starting url without a host, goes to the system as a VIEW intent. The link
                // counts as handled even when no app can open it.
                final String host = Uri.parse(getUrl(PromotionWebActivity.this)).getHost();
                if (host == null || !host.equals(uri.getHost())) {
                    final Intent intent = new Intent("android.intent.action.VIEW", uri);
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                    }
                    return true;
                }
            }

            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            if (!pageFailed) {
                setContentVisible(PromotionWebActivity.this, true);
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);

            // onPageFinished fires even after an error, so this flag keeps the progress bar over
            // the error page.
            pageFailed = true;
            if (!isFinishing()) {
                showLoadError(PromotionWebActivity.this);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final Uri uri = Uri.parse(url);
            return handleUrl(uri);
        }

        /**
         * This WebResourceRequest overload exists from API 21. Both overloads share handleUrl, so
         * links behave the same on every version.
         */
        @TargetApi(21)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final Uri uri = request.getUrl();
            return handleUrl(uri);
        }
    }

    /**
     * Cuts each id to at most three slash segments and drops ids with fewer than two. Example:
     * "plan/monthly/trial/x" becomes "plan/monthly/trial", "plan/monthly" stays as it is, and
     * "plan" is dropped.
     */
    public static String[] toOfferPaths(String[] offerIds) {
        final List<String> result = new ArrayList<>();
        for (String offerId : offerIds) {
            String[] parts = offerId.split("/");
            if (parts.length > 2) {
                result.add(parts[0] + "/" + parts[1] + "/" + parts[2]);
            } else if(parts.length == 2) {
                result.add(parts[0] + "/" + parts[1]);
            }
        }
        return result.toArray(new String[0]);
    }

    /**
     * Collects, once each, the first segment of every id with two or more segments. The HashSet
     * does not keep order, so ["plan/monthly", "plan/yearly", "gift/a"] gives "plan" and "gift" in
     * unspecified order.
     */
    public static List<String> extractOfferTypes(String[] offerIds) {
        final Set<String> result = new HashSet<>();
        for (String offerId : offerIds) {
            String[] parts = offerId.split("/");
            if (parts.length > 1) {
                result.add(parts[0]);
            }
        }
        return new ArrayList<>(result);
    }

    void closeToMain() {
        final Intent intent = new Intent(this, MainActivity.class);
        i_2.f(this, intent);
    }

    private void loadUnsupportedUrlOnUi(Uri.Builder builder) {
        webView.loadUrl(builder.toString());
    }

    private void loadNoGooglePlayUrlOnUi(Uri.Builder builder) {
        webView.loadUrl(builder.toString());
    }

    private void onLoadErrorDismissed(DialogInterface dialog) {
        closeToMain();
    }

    /**
     * Appends unsupported=1 to the starting url. The load is posted with runOnUiThread because
     * WebView must be used on the UI thread, so the call works from any thread.
     */
    private void loadUnsupportedUrl() {
        final Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("unsupported", "1");

        runOnUiThread(() -> loadUnsupportedUrlOnUi(builder));
    }

    /**
     * Appends nogoogleplay=1 to the starting url and posts the load to the UI thread, like
     * loadUnsupportedUrl.
     */
    private void loadNoGooglePlayUrl() {
        final Uri.Builder builder = Uri.parse(url).buildUpon();
        builder.appendQueryParameter("nogoogleplay", "1");

        runOnUiThread(() -> loadNoGooglePlayUrlOnUi(builder));
    }

    /**
     * Launches the first product whose id equals offerId. An id with no matching product does
     * nothing.
     */
    private void openOffer(String offerId) {
        for (Product offer : offers) {
            if (offerId.equals(offer.getId())) {
                launchPurchase(offer);
                break;
            }
        }
    }

    /**
     * Holds the products loaded for the campaign. It is set by setOffers just before the priced
     * page loads.
     */
    private List<Product> offers;

    private void setContentVisibleState(boolean finished) {
        webView.setVisibility(finished ? View.VISIBLE : View.INVISIBLE);
        progressBar.setVisibility(finished ? View.GONE : View.VISIBLE);
    }

    private void showLoadFailedDialog() {
        new AlertDialog.Builder(this)
                .s(R.string.title_dialog_load_failed)
                .g(R.string.message_dialog_load_failed)
                .o(android.R.string.ok, null)
                .setOnDismissListener(this::onLoadErrorDismissed)
                .v();
    }

    /**
     * url is the starting page: the base for every parameterised reload and for the same-host
     * check in handleUrl. offerIds holds the paths from toOfferPaths, and offerIdList holds the
     * types from extractOfferTypes that are passed to queryProducts.
     */
    private String url;
    private String[] offerIds;
    private List<String> offerIdList;

    private WebView webView;
    private View progressBar;

    /**
     * Purchase changes need no handling on this screen; only onPurchaseCompleted reacts.
     */
    @Override
    void onPurchasesUpdated() {
    }

    @Override
    void onBillingSetupFinished(boolean success) {
        // The order of the checks matters. A failed setup comes first; with no offer ids the plain
        // page loads; next comes the unsupported case; products are queried only after all of
        // these.
        if (!success) {
            loadNoGooglePlayUrl();
        } else if (offerIds == null || offerIds.length == 0) {
            webView.loadUrl(url);
        } else if (isBillingUnsupported()) {
            loadUnsupportedUrl();
        } else {
            queryProducts(new ProductQuery.Listener() {
                @Override
                public void onFailure() {
                    PromotionWebActivity.loadNoGooglePlayFallback(PromotionWebActivity.this);
                }

                @Override
                public void onProductsLoaded(List<Product> products) {
                    // Each offer's price and currency are added as p<i> and c<i>, where i is its
                    // index in offerIds. Example: with ["plan/monthly", "plan/yearly"] and only
                    // the yearly product loaded, only p1 and c1 are added.
                    final Uri.Builder builder = Uri.parse(url).buildUpon();
                    for (int i = 0; i < offerIds.length; i++) {
                        final String id = offerIds[i];
                        for (Product product : products) {
                            if (id.equals(product.getId())) {
                                builder.appendQueryParameter("p" + i, product.getPrice());
                                builder.appendQueryParameter("c" + i, product.getCurrencyCode());
                                break;
                            }
                        }
                    }
                    // Offers are stored before the load so that duchinese subscription links on
                    // the new page can find them.
                    setOffers(PromotionWebActivity.this, products);
                    webView.loadUrl(builder.toString());
                }
            }, offerIdList);
        }
    }

    @Override
    void onPurchaseCompleted() {
        closeToMain();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_promotion_web);

        progressBar = findViewById(R.id.webview_progress_bar);

        webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        // JavaScript must be on for the page to reach the DuChinese bridge.
        settings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new JavascriptBridge(this), "DuChinese");
        webView.setWebViewClient(new PromotionWebViewClient());

        final Intent intent = getIntent();
        url = intent.getStringExtra("Url");
        final boolean isCampaign = intent.getBooleanExtra("IsCampaign", false);
        setTitle(intent.getStringExtra("Title"));
        // Keeps the page hidden behind the progress bar until a load finishes without error.
        setContentVisibleState(false);
        final String[] offerIdsParameter = intent.getStringArrayExtra("OfferIds");
        // Without the campaign flag or offer ids, the page loads now. Otherwise nothing loads
        // here; only onBillingSetupFinished loads the page for campaigns.
        if (!isCampaign || offerIdsParameter == null) {
            webView.loadUrl(url);
        } else {
            this.offerIds = toOfferPaths(offerIdsParameter);
            offerIdList = extractOfferTypes(offerIdsParameter);
            connectBilling();
        }
    }

    static String[] getOfferIds(PromotionWebActivity Arg1) {
        return Arg1.offerIds;
    }

    static String getUrl(PromotionWebActivity Arg1) {
        return Arg1.url;
    }

    static WebView getWebView(PromotionWebActivity Arg1) {
        return Arg1.webView;
    }

    static void loadNoGooglePlayFallback(PromotionWebActivity Arg1) {
        Arg1.loadNoGooglePlayUrl();
    }

    static void setContentVisible(PromotionWebActivity Arg1, boolean Arg2) {
        Arg1.setContentVisibleState(Arg2);
    }

    static void setOffers(PromotionWebActivity Arg1, List<Product> Arg2) {
        Arg1.offers = Arg2;
    }

    static void selectOffer(PromotionWebActivity Arg1, String Arg2) {
        Arg1.openOffer(Arg2);
    }

    static void showLoadError(PromotionWebActivity Arg1) {
        Arg1.showLoadFailedDialog();
    }
}
