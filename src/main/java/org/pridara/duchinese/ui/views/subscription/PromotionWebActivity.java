/*
 * Shows a promotion web page in a WebView and lets that page drive the app. Links are intercepted
 * and turned into purchases, sign-in screens, in-app content or external intents, and page scripts
 * reach two native calls through a bridge named "DuChinese". For a campaign that lists offer ids,
 * the page loads only after billing answers. Product details are looked up and their period and
 * formatted price are appended to the URL, or the URL gets a flag parameter when billing is
 * missing or unusable. The details found are kept, so a later subscriptions link can launch the
 * matching purchase, and dismissing any error dialog returns to the main screen.
 */
package org.pridara.duchinese.ui.views.subscription;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import app.billing.ProductInfo;
import app.billing2.BillingManager;
import app.content2.Analytics;
import app.content2.DeepLinkHelper;
import app.purchase.BillingActivity;
import app.purchase.PromotionNotifier;

import java.util.List;
import java.util.Objects;

import org.pridara.duchinese.R;
import org.pridara.duchinese.ui.views.MainActivity;
import org.pridara.duchinese.models.UserManager;
import org.pridara.duchinese.ui.views.GrammarActivity;
import org.pridara.duchinese.ui.views.guide.GuideArticleActivity;
import org.pridara.duchinese.ui.views.settings.UserLoginActivity;
import org.pridara.duchinese.ui.views.settings.UserSignUpActivity;

public class PromotionWebActivity extends BillingActivity {
    private View loadingView;
    private WebView webView;
    private String promotionUrl;
    /**
     * Normalized offer ids in intent order; each id's index becomes the suffix of its p and c
     * query parameters.
     */
    private String[] offerIds;
    /**
     * Product ids passed to the billing query.
     */
    private List<String> offerIdList;
    /**
     * Product details from the last successful query, which selectOffer searches by id.
     */
    private List<ProductInfo> offers;

    /**
     * Methods marked JavascriptInterface can be called from page scripts, as
     * DuChinese.closeBrowser() and DuChinese.onSubscriptionChanged().
     */
    public class WebAppInterface {
        final Context appContext;

        public WebAppInterface(Context context) {
            appContext = context.getApplicationContext();
        }

        @JavascriptInterface
        public void closeBrowser() {
            navigateBack();
        }

        @JavascriptInterface
        public void onSubscriptionChanged() {
            // Posts both notifications, so listeners for subscription state and for user state
            // both refresh.
            PromotionNotifier.postSubscriptionChanged();
            PromotionNotifier.postUserChanged();
        }
    }

    class PromotionWebViewClient extends WebViewClient {
        /**
         * Set on the first load error and never cleared, so a later finished load does not reveal
         * the WebView and the loading view stays up.
         */
        private boolean pageFailed;

        /**
         * Lessons and courses are sent again as this app's own deep-link URI, using the
         * deep_link_definition scheme, with the intent limited to this package. Guide and grammar
         * articles open their activities directly. Campaign parameters are logged only for lessons
         * and courses, and any other target type is ignored.
         */
        private void routeDeepLink(DeepLinkHelper.DeepLinkTarget target, Uri uri) {
            if (target instanceof DeepLinkHelper.DeepLinkTarget.Lesson) {
                DeepLinkHelper.DeepLinkTarget.Lesson lesson = (DeepLinkHelper.DeepLinkTarget.Lesson) target;
                trackCampaign(uri);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.deep_link_definition) + "://lessons/" + lesson.getDocumentId()));
                intent.setPackage(getPackageName());
                startActivity(intent);
            } else if (target instanceof DeepLinkHelper.DeepLinkTarget.Course) {
                DeepLinkHelper.DeepLinkTarget.Course course = (DeepLinkHelper.DeepLinkTarget.Course) target;
                trackCampaign(uri);
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(getString(R.string.deep_link_definition) + "://lessons/courses/" + course.getCourseId()));
                intent.setPackage(getPackageName());
                startActivity(intent);
            } else if (target instanceof DeepLinkHelper.DeepLinkTarget.GuideArticle) {
                DeepLinkHelper.DeepLinkTarget.GuideArticle guide = (DeepLinkHelper.DeepLinkTarget.GuideArticle) target;
                Intent intent = GuideArticleActivity.Companion.createIntentForSlug(PromotionWebActivity.this, guide.getSlug());
                startActivity(intent);
            } else if (target instanceof DeepLinkHelper.DeepLinkTarget.GrammarArticle) {
                DeepLinkHelper.DeepLinkTarget.GrammarArticle grammar = (DeepLinkHelper.DeepLinkTarget.GrammarArticle) target;
                Intent intent = GrammarActivity.Companion.newIntent(PromotionWebActivity.this, grammar.getSlug(), null);
                startActivity(intent);
            }
        }

        /**
         * A utm parameter that is absent is passed as null, which is what getQueryParameter
         * returns for a missing key.
         */
        private void trackCampaign(Uri uri) {
            Analytics.logCampaignDetails(
                    uri.getQueryParameter("utm_source"),
                    uri.getQueryParameter("utm_medium"),
                    uri.getQueryParameter("utm_campaign"),
                    uri.getQueryParameter("utm_term"),
                    uri.getQueryParameter("utm_content")
            );
        }

        /**
         * Returns true when the link was handled here and the WebView must not load it, and false
         * to let the WebView navigate.
         */
        private boolean handleUri(Uri uri) {
            // Case is ignored for scheme and host, and a missing one becomes an empty string
            // instead of null.
            String scheme = uri.getScheme() != null ? uri.getScheme().toLowerCase() : "";
            if (getString(R.string.deep_link_definition).equals(scheme)) {
                List<String> pathSegments = uri.getPathSegments();
                String host = uri.getHost() != null ? uri.getHost().toLowerCase() : "";
                // Example: a link with host subscriptions and path /monthly/intro has two
                // segments, and the offer id becomes monthly/intro once the leading slash is cut.
                if ("subscriptions".equals(host) && (pathSegments.size() == 2 || pathSegments.size() == 3)) {
                    String offerId = Objects.requireNonNull(uri.getEncodedPath()).substring(1);
                    selectOffer(offerId);

                    return true;
                } else if ("accounts".equals(host) && pathSegments.size() == 1) {
                    UserManager userManager = UserManager.getInstance(PromotionWebActivity.this);
                    if ("sign_in".equals(pathSegments.get(0)) && !userManager.hasEmail()) {
                        Intent intent = new Intent(
                                PromotionWebActivity.this,
                                UserLoginActivity.class);
                        startActivity(intent);
                    } else if ("sign_up".equals(pathSegments.get(0)) && !userManager.hasEmail()) {
                        Intent intent = new Intent(
                                PromotionWebActivity.this,
                                UserSignUpActivity.class);
                        startActivity(intent);
                    }
                    return true;
                }

                // Any other link with the app's scheme is consumed whether or not DeepLinkHelper
                // recognizes it, so the WebView never tries to load the custom scheme.
                DeepLinkHelper.DeepLinkTarget target = DeepLinkHelper.INSTANCE.parseDeepLink(PromotionWebActivity.this, uri);
                if (target != null)
                    routeDeepLink(target, uri);

                return true;
            }

            if ("http".equals(scheme) || "https".equals(scheme)) {
                DeepLinkHelper.DeepLinkTarget target = DeepLinkHelper.INSTANCE.parseDeepLink(PromotionWebActivity.this, uri);
                if (target != null) {
                    routeDeepLink(target, uri);
                    return true;
                }

                // A web link that is not app content stays in the WebView only when its host
                // matches the promotion page's host, as DeepLinkHelper normalizes and compares
                // them.
                String promotionHost = DeepLinkHelper.INSTANCE.normalizedHost(Uri.parse(promotionUrl));
                String uriHost = DeepLinkHelper.INSTANCE.normalizedHost(uri);
                if (promotionHost != null && DeepLinkHelper.INSTANCE.hostMatches(promotionHost, uriHost)) {
                    return false;
                }
            }

            // Everything else, including web links to other hosts, goes to whatever app handles
            // ACTION_VIEW. If none exists, the link is dropped and still counts as handled.
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (!pageFailed)
                setWebViewVisible(true);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            pageFailed = true;
            if (!isFinishing() && !isDestroyed())
                showLoadError();
        }

        /**
         * The string overload serves older platform versions and the request overload serves newer
         * ones; both go through handleUri.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            return handleUri(Uri.parse(urlString));
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUri(request.getUrl());
        }
    }

    @SuppressLint("WebViewApiAvailability")
    private boolean isWebViewAvailable() {
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                return WebView.getCurrentWebViewPackage() != null;
            }

            CookieManager.getInstance();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void loadUnsupportedUrl(Uri.Builder builder) {
        // Loads only while the WebView still exists, since onDestroy sets it to null.
        if (webView != null)
            webView.loadUrl(builder.toString());
    }

    private void loadNoGooglePlayUrl(Uri.Builder builder) {
        if (webView != null)
            webView.loadUrl(builder.toString());
    }

    /**
     * Runs on every dismissal, so closing any error dialog leaves this screen.
     */
    private void onErrorDialogDismissed(DialogInterface dialog) {
        navigateBack();
    }

    private void navigateUnsupported() {
        if (isFinishing() || isDestroyed())
            return;

        // The page is reloaded with unsupported=1, and the load is posted to the UI thread.
        final Uri.Builder builder = Uri.parse(promotionUrl).buildUpon();
        builder.appendQueryParameter("unsupported", "1");
        runOnUiThread(() -> loadUnsupportedUrl(builder));
    }

    private void navigateNoGooglePlay() {
        if (isFinishing() || isDestroyed())
            return;

        // The page is reloaded with nogoogleplay=1, and the load is posted to the UI thread.
        final Uri.Builder builder = Uri.parse(promotionUrl).buildUpon();
        builder.appendQueryParameter("nogoogleplay", "1");
        runOnUiThread(() -> loadNoGooglePlayUrl(builder));
    }

    private void selectOffer(String offerId) {
        // Launches the first product whose id equals the link's offer id; an id with no match does
        // nothing.
        for (ProductInfo info: offers) {
            if (offerId.equals(info.getId())) {
                launchPurchase(info);
                break;
            }
        }
    }

    @Override
    protected void onBillingConnected() {
    }

    @Override
    protected void onBillingStatus(boolean available) {
        // Checks run in this order: no billing leads to the nogoogleplay page, an empty id list
        // loads the plain page, and isBillingRequired leads to the unsupported page. Only after
        // all three are product details requested for offerIdList.
        if (!available) {
            navigateNoGooglePlay();
            return;
        }

        if (offerIds == null || offerIds.length == 0) {
            webView.loadUrl(promotionUrl);
            return;
        }

        if (isBillingRequired()) {
            navigateUnsupported();
            return;
        }

        onPermissionsResult(new BillingManager.BillingCallback() {
            @Override
            public void onSkuDetails(List<ProductInfo> details) {
                Uri.Builder builder = Uri.parse(promotionUrl).buildUpon();
                // For each offer id in order, the first matching product adds p and c parameters,
                // suffixed with the id's index, holding its period and formatted price. With ids a
                // and b and details only for b, the URL gains just p1 and c1.
                for (int i = 0; i < offerIds.length; i++) {
                    String clientOfferId = offerIds[i];
                    for (ProductInfo info : details) {
                        if (clientOfferId.equals(info.getId())) {
                            builder.appendQueryParameter("p" + i, info.getPeriod());
                            builder.appendQueryParameter("c" + i, info.getFormattedPrice());
                            break;
                        }
                    }
                }

                // Stored before the load, so a subscriptions link clicked on the finished page can
                // find its product.
                offers = details;
                if (webView != null)
                    webView.loadUrl(builder.toString());
            }

            @Override
            public void onFailure() {
                // A failed lookup is treated the same as missing billing.
                navigateNoGooglePlay();
            }
        }, offerIdList);
    }

    @Override
    protected void onPurchaseCanceled() {
        // A canceled purchase leaves the page the same way closeBrowser does.
        navigateBack();
    }

    void navigateBack() {
        Intent intent = new Intent(this, MainActivity.class);
        // navigateUpTo goes up to MainActivity and finishes this activity.
        navigateUpTo(intent);
    }

    private void setWebViewVisible(boolean visible) {
        // Invisible rather than gone keeps the WebView laid out while the loading view covers it.
        webView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        loadingView.setVisibility(visible ? View.GONE : View.VISIBLE);
    }

    private void showLoadError() {
        showErrorDialog(R.string.error_page_load_failed);
    }

    private void showErrorDialog(int messageResourceId) {
        if (isFinishing() || isDestroyed())
            return;

        new AlertDialog.Builder(this, R.style.DuChineseAlertDialogTheme)
                .setTitle(R.string.error_title)
                .setMessage(messageResourceId)
                .setPositiveButton("OK", null)
                .setOnDismissListener(this::onErrorDialogDismissed)
                .show();
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An activity that is already closing stops here, before any view is built.
        if (isFinishing() || isDestroyed()) {
            finish();
            return;
        }

        // Each failure before the WebView exists ends in an error dialog whose dismissal returns
        // to the main screen.
        if (!isWebViewAvailable()) {
            showErrorDialog(R.string.error_no_webview);
            return;
        }

        try {
            setContentView(R.layout.activity_promotion_web);
        } catch (Exception e) {
            showErrorDialog(R.string.error_no_webview);
            return;
        }

        loadingView = findViewById(R.id.webView_loading);
        webView = findViewById(R.id.webView);
        if (webView == null) {
            showLoadError();
            return;
        }

        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach WebAppInterface under the name DuChinese.
        webView.addJavascriptInterface(new WebAppInterface(this), "DuChinese");
        webView.setWebViewClient(new PromotionWebViewClient());

        Intent intent = getIntent();
        // The extras read are Url, IsCampaign, Title and OfferIds.
        promotionUrl = intent.getStringExtra("Url");

        boolean isCampaign = intent.getBooleanExtra("IsCampaign", false);
        setTitle(intent.getStringExtra("Title"));

        // The loading view shows until onPageFinished reveals the WebView.
        setWebViewVisible(false);
        String[] offerIds = intent.getStringArrayExtra("OfferIds");
        // Without the campaign flag or offer ids, billing is never set up and the page loads right
        // away.
        if (!isCampaign || offerIds == null) {
            webView.loadUrl(promotionUrl);
            return;
        }
        // Both helpers receive the raw ids; the results feed the URL parameters and the billing
        // query respectively.
        this.offerIds = ProductInfo.Helper.normalizeIds(offerIds);
        this.offerIdList = ProductInfo.Helper.extractProductIds(offerIds);

        // In this branch the page is loaded only from the onBillingStatus paths.
        setUpBilling();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            // The field is cleared after destroy, so later load helpers skip their loads.
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // WebView pause and resume follow the activity's own.
        if (webView != null)
            webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null)
            webView.onResume();
    }
}
