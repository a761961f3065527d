/*
 * Lists subscription products and shows the state of the user's current subscription. The host
 * context must implement ProductSelectionListener, which receives the product the user taps.
 * onCreateView binds the views and hides the status panels. A caller then passes the purchase and
 * product list to setSubscriptionData, which hides the spinner, shows the active-subscription
 * panel when a purchase exists, builds one row per product, and starts listening for the local
 * "UserSubscriptionChanged" broadcast to rebuild the rows. showGooglePlayStatus and
 * setWebsiteSubscriptionVisible adjust the panels afterwards, and onDestroyView stops the
 * broadcast listener.
 */
package org.pridara.duchinese.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import b8.ClickableText;
import b8.ExternalLinks;
import b8.Preferences;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.Collection;
import java.util.Date;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.PurchaseStatusResponse;

import y7.SubscriptionConfig;

public class SubscriptionFragment extends Fragment {

    /**
     * Implemented by the host context. It receives the SkuDetails of a tapped row, except for a
     * current-plan row whose purchase routes taps to the current-subscription dialog instead.
     */
    public interface ProductSelectionListener {
        void onProductSelected(SkuDetails product);
    }

    /**
     * Set in onAttach and cleared in onDetach, so a tap that arrives after detaching is dropped by
     * the null check in onProductClicked.
     */
    private ProductSelectionListener productListener;

    // BILLING PUBLIC API

    private Purchase purchase;
    /**
     * Both stay null until setSubscriptionData runs; purchase may also be passed as null when
     * there is no subscription, and refreshProducts builds no rows while skuDetails is null.
     */
    private Collection<SkuDetails> skuDetails;

    /**
     * Dereferences loadingProgress and activeSubscriptionView without checks, so it must be called
     * after onCreateView has bound them.
     */
    public void setSubscriptionData(Purchase purchase, final Collection<SkuDetails> details) {
        this.purchase = purchase;
        this.skuDetails = details;
        loadingProgress.setVisibility(View.GONE);

        setActiveSubscriptionVisible(this.purchase != null);

        refreshProducts();

        // Each call registers the receiver here, and onDestroyView is the only place that
        // unregisters it.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(subscriptionChangeReceiver,
                        new IntentFilter("UserSubscriptionChanged"));
    }

    /**
     * Re-renders the rows from the stored purchase and skuDetails; it fetches nothing itself.
     */
    private BroadcastReceiver subscriptionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshProducts();
        }
    };

    /**
     * Returns early with no view or no activity, because the list container and the layout
     * inflater both come from them.
     */
    private void refreshProducts() {
        View view = getView();

        if (view == null || getActivity() == null) {
            return;
        }

        ViewGroup productListView = view.findViewById(R.id.product_list);
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Clearing first keeps repeated refreshes from appending a second copy of every row.
        productListView.removeAllViews();

        if (skuDetails != null) {
            showProducts(purchase, inflater, productListView, skuDetails);
        }
    }

    /**
     * States not listed in the switch leave both panels as they were; IN_GRACE and ON_HOLD share
     * the payment-problem texts.
     */
    public void showGooglePlayStatus(PurchaseStatusResponse.State state, final Date expirationTime) {
        switch (state) {
            case IN_GRACE:
            case ON_HOLD:
                setActiveSubscriptionVisible(true);

                activeSubscriptionTitle.setText(R.string.subscription_via_google_play_title_problem);
                activeSubscriptionDescription.setText(R.string.subscription_via_google_play_message_fix_payment_method);
                break;
            case CANCELLED:
                // A CANCELLED state with a null expiration changes nothing, and this branch sets
                // only the description, not the title.
                if (expirationTime != null) {
                    setActiveSubscriptionVisible(true);

                    // Worked example: an expiration 3.5 days ahead gives 302400 seconds, and
                    // 302400 / 86400 truncates to 3 days. A time already past gives zero or a
                    // negative count.
                    Long secondsRemaining = (expirationTime.getTime() - (new Date()).getTime()) / 1000;
                    Long daysRemaining = secondsRemaining / 86400;

                    String message = String.format(getString(R.string.subscription_via_google_play_cancelled), daysRemaining);
                    activeSubscriptionDescription.setText(message);
                }
                break;
            case PAUSED:
                setActiveSubscriptionVisible(true);
                activeSubscriptionTitle.setText(R.string.subscription_via_google_play_title_paused);
                activeSubscriptionDescription.setText(R.string.subscription_via_google_play_message);
                break;
        }
    }

    /**
     * Needs the view to exist, since websiteSubscriptionView is bound only in onCreateView.
     */
    public void setWebsiteSubscriptionVisible(boolean visible) {
        websiteSubscriptionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // LIFECYCLE

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a context that lacks the listener throws at once rather than failing later
        // on a tap.
        if (context instanceof ProductSelectionListener) {
            productListener = (ProductSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences.init(getContext());
    }

    /**
     * These view fields are null until onCreateView and are rebound whenever the view is
     * recreated.
     */
    private View loadingProgress;
    private View noSubscriptionView;

    private View activeSubscriptionView;
    private TextView activeSubscriptionTitle;
    private TextView activeSubscriptionDescription;

    private View websiteSubscriptionView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_subscription, container, false);

        noSubscriptionView = v.findViewById(R.id.subscription_no_available);

        activeSubscriptionView = v.findViewById(R.id.active_subscription);
        activeSubscriptionTitle = v.findViewById(R.id.active_subscription_title);
        activeSubscriptionDescription = v.findViewById(R.id.active_subscription_description);
        v.findViewById(R.id.active_subscription_button).setOnClickListener(this::onActiveSubscriptionClicked);
        // Both panels start hidden until subscription data or a store status arrives.
        setActiveSubscriptionVisible(false);

        websiteSubscriptionView = v.findViewById(R.id.website_subscription);
        setWebsiteSubscriptionVisible(false);

        TextView studentDiscountLink = v.findViewById(R.id.student_discount_link);
        ClickableText.bind(getContext(), studentDiscountLink, this::onStudentDiscountClicked);

        TextView websiteVisitLink = v.findViewById(R.id.website_subscription_visit);
        ClickableText.bind(getContext(), websiteVisitLink, this::onWebsiteVisitClicked);

        v.findViewById(R.id.why_subscription_link).setOnClickListener(this::onWhySubscriptionClicked);

        // The spinner starts fully transparent and fades in only after one medium animation time,
        // so it stays unseen if setSubscriptionData hides it before then.
        loadingProgress = v.findViewById(R.id.subscriptions_loading_progress);
        loadingProgress.setAlpha(0);
        loadingProgress.animate()
                .alpha(1)
                .setStartDelay(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // getActivity can be null at this point, and LocalBroadcastManager needs a context.
        if (getActivity() != null) {
            LocalBroadcastManager.getInstance(getActivity())
                    .unregisterReceiver(subscriptionChangeReceiver);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        productListener = null;
    }

    // DATA BINDING

    private void showProducts(Purchase purchase, LayoutInflater inflater, ViewGroup container,
                              Collection<SkuDetails> products) {
        // An empty product list shows the no-subscription view instead of rows.
        if (products.size() == 0) {
            noSubscriptionView.setVisibility(View.VISIBLE);
        } else {
            addProductViews(purchase, inflater, container, products);
        }
    }

    /**
     * Inflates each row with attachToRoot false and adds it explicitly. A product whose e() value
     * appears in purchase.g() gets the current-plan marker. Its tap opens the current-subscription
     * dialog when purchase.h() is true; otherwise the tap selects it like any other row.
     */
    private void addProductViews(
            Purchase purchase,
            LayoutInflater inflater,
            ViewGroup container,
            Collection<SkuDetails> products)
    {
        for (final SkuDetails product : products) {
            final View productView = inflater.inflate(R.layout.view_subscription_product, container, false);
            TextView productTitle = productView.findViewById(R.id.product_title);
            TextView productPrice = productView.findViewById(R.id.product_price);

            productTitle.setText(product.f());
            productPrice.setText(product.c());

            // The lambda captures this loop's product, so each row reports its own SkuDetails.
            View.OnClickListener onClickListener = (view) -> onProductClicked(product, view);

            if (purchase != null && purchase.g().contains(product.e())) {
                productView.findViewById(R.id.current_plan).setVisibility(View.VISIBLE);

                if (purchase.h()) {
                    productView.setOnClickListener(this::onCurrentPlanClicked);
                } else {
                    productView.setOnClickListener(onClickListener);
                }
            } else {
                productView.setOnClickListener(onClickListener);
            }

            container.addView(productView);
        }
    }

    private void setActiveSubscriptionVisible(boolean active) {
        activeSubscriptionView.setVisibility(active ? View.VISIBLE : View.GONE);
    }

    // ACTIONS

    private void showCurrentSubscriptionDialog() {
        // A null positive-button listener leaves the OK button to dismiss the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.title_dialog_current_subscription))
                .setMessage(getString(R.string.message_dialog_current_subscription))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    private void showWhySubscriptionDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.title_dialog_why_subscription))
                .setMessage(getString(R.string.message_dialog_why_subscription))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The clicked view is ignored; only the captured product is reported.
     */
    private void onProductClicked(SkuDetails product, View v) {
        if (productListener != null) {
            productListener.onProductSelected(product);
        }
    }

    private void onCurrentPlanClicked(View v) {
        showCurrentSubscriptionDialog();
    }

    private void onActiveSubscriptionClicked(View v) {
        openPlayStoreSubscriptions();
    }

    private void onStudentDiscountClicked(View v) {
        ExternalLinks.open(getContext());
    }

    private void onWebsiteVisitClicked(View v) {
        openAccountsPage();
    }

    private void onWhySubscriptionClicked(View v) {
        showWhySubscriptionDialog();
    }

    /**
     * Opens the account URL from resources with ACTION_VIEW; startActivity throws
     * ActivityNotFoundException if no app can handle it.
     */
    private void openAccountsPage() {
        String accountUrl = getString(R.string.homepage_accounts_url);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(accountUrl));
        startActivity(intent);
    }

    /**
     * Adds sku and package query parameters from the purchase when one exists. Otherwise it uses
     * the configured SKU with this app's package name, or leaves the bare subscriptions URL if
     * there is none. The purchase branch reads the first element of purchase.g(), so that list
     * must not be empty.
     */
    private void openPlayStoreSubscriptions() {
        Uri.Builder uriBuilder = Uri.parse("https://play.google.com/store/account/subscriptions")
                .buildUpon();
        final Context context = getContext();

        if (purchase != null) {
            uriBuilder.appendQueryParameter("sku", purchase.g().get(0))
                .appendQueryParameter("package", purchase.c());
        } else if (SubscriptionConfig.getSku(context) != null) {
            uriBuilder.appendQueryParameter("sku", SubscriptionConfig.getSku(context))
                .appendQueryParameter("package", context.getPackageName());
        }

        startActivity(new Intent(Intent.ACTION_VIEW, uriBuilder.build()));
    }
}
