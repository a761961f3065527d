/*
 * Subscription screen that lists purchasable products as tappable buttons, shows a status line and
 * a banner about the current subscription, and links to feedback, an accounts page, help and the
 * store's subscription manager. The host activity must implement SkuSelectionListener, which
 * onAttach enforces, and it receives each tapped product. Billing data arrives through
 * onSkusUpdated and onPurchaseUpdated, which move to the UI thread and store the values in skus
 * and activePurchase before the status text and button list are rebuilt from them.
 * showSubscriptionState fills the banner for the cancelled, grace, on-hold and paused states.
 */
package org.pridara.duchinese.ui.fragments.subscription;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.billing.ProductInfo;
import app.content2.Analytics;
import app.content2.DeviceUtils;
import app.content2.ViewUtils;

import com.android.billingclient.api.Purchase;

import java.util.Collection;
import java.util.Date;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.PurchaseStatusResponse;

import logging.ClientLogger;

public class SubscriptionFragment extends Fragment {
    // Listener interface
    public interface SkuSelectionListener {
        void onSkuSelected(ProductInfo sku);
    }

    /**
     * Set in onAttach and cleared in onDetach, so taps on product buttons do nothing while the
     * fragment is detached.
     */
    private SkuSelectionListener listener;
    /**
     * Purchase from the latest onPurchaseUpdated, or null when there is none; it decides whether
     * the banner shows and which parameters the manage link gets.
     */
    private Purchase activePurchase;
    /**
     * Latest product list, null until onSkusUpdated first runs; rebuildSkuList and hasIntroPrice
     * both treat null as having no products.
     */
    private Collection<ProductInfo> skus;

    private View emptyView;
    private View loadingView;
    private View progressBar;
    private View statusBanner;

    private TextView statusTitle;
    private TextView statusMessage;
    private TextView subscriptionStatus;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);
        emptyView = view.findViewById(R.id.empty_view);
        statusBanner = view.findViewById(R.id.manage_subscription_container);
        statusTitle = view.findViewById(R.id.manage_subscription_title);
        statusMessage = view.findViewById(R.id.manage_subscription_message);
        subscriptionStatus = view.findViewById(R.id.subscription_status_text);

        view.findViewById(R.id.manage_subscription_button)
                .setOnClickListener(this::onManageClicked);

        setBannerVisible(false);

        progressBar = view.findViewById(R.id.progress_bar);
        setLoadingVisible(false);

        // feedback link
        TextView feedbackText = view.findViewById(R.id.feedback_text);
        ViewUtils.linkifyText(getContext(), feedbackText, this::onFeedbackClicked);
        TextView accountText = view.findViewById(R.id.account_text);
        ViewUtils.linkifyText(getContext(), accountText, this::onAccountClicked);

        // info button
        view.findViewById(R.id.info_button)
                .setOnClickListener(this::onHelpClicked);

        // The loading view starts transparent and fades in over the medium animation time only
        // after a delay of that same length, so it stays unseen when products arrive quickly and
        // updateSkus hides it.
        loadingView = view.findViewById(R.id.subscriptions_loading_view);
        loadingView.setAlpha(0);
        loadingView.animate()
                .alpha(1)
                .setStartDelay(getResources().getInteger(android.R.integer.config_mediumAnimTime))
                .setDuration(getResources().getInteger(android.R.integer.config_mediumAnimTime));

        return view;
    }

    private void onSkuClicked(ProductInfo sku, View view) {
        if (listener != null) {
            listener.onSkuSelected(sku);
        }
    }

    private void onManageClicked(View view) {
        openManageSubscription();
    }

    private void onFeedbackClicked(View view) {
        DeviceUtils.sendSupportEmail(getContext(), DeviceUtils.SupportEmailType.feedback);
    }

    private void onAccountClicked(View view) {
        openAccountsPage();
    }

    private void onHelpClicked(View view) {
        showHelpDialog();
    }

    // Add the skus to the views
    private void rebuildSkuList() {
        // Returns when there is no view or activity, since updates can arrive before onCreateView
        // or after detach.
        View view = getView();
        if (view == null || getActivity() == null) {
            return;
        }

        LinearLayout skuList = view.findViewById(R.id.skuList);
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Clearing first means each update replaces the buttons instead of adding a second set; a
        // null list leaves the container empty without showing the empty view.
        skuList.removeAllViews();

        if (skus != null) {
            populateSkus(inflater, skuList, skus);
        }
    }

    private void setBannerVisible(boolean visible) {
        statusBanner.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Each button shows its product's title and period and captures its own ProductInfo, so a tap
     * reports that exact product.
     */
    private void addSkuViews(LayoutInflater inflater, ViewGroup skuList, Collection<ProductInfo> skus) {
        for (final ProductInfo sku : skus) {
            View skuButton = inflater.inflate(R.layout.sku_button, skuList, false);
            TextView skuText = skuButton.findViewById(R.id.text_sku_name);
            TextView priceText = skuButton.findViewById(R.id.text_sku_price);

            skuText.setText(sku.getTitle());
            priceText.setText(sku.getPeriod());

            skuButton.setOnClickListener(v -> onSkuClicked(sku, v));
            skuList.addView(skuButton);
        }
    }

    private void populateSkus(LayoutInflater inflater, ViewGroup skuList, Collection<ProductInfo> skus) {
        if (!skus.isEmpty()) {
            addSkuViews(inflater, skuList, skus);
        } else {
            // show the empty view message
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Intro offers take priority: if any listed product is an intro offer, that text shows even
     * when a purchase is active; otherwise an active purchase gives the subscribed text, and no
     * purchase gives the none text.
     */
    private String getSubscriptionStatusText() {
        if (hasIntroPrice()) {
            return getString(R.string.introductory_offer_text);
        } else if (activePurchase != null) {
            return getString(R.string.subscription_state_text);
        } else {
            return getString(R.string.subscription_none_state_text);
        }
    }

    private void openAccountsPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/accounts"));
        startActivity(intent);
    }

    /**
     * Matches on a substring of the product id, so an id like monthly_introprice counts; null skus
     * give false.
     */
    private boolean hasIntroPrice() {
        if (skus == null) {
            return false;
        }
        for (ProductInfo sku : skus) {
            if (sku.getId().contains("introprice")) {
                return true;
            }
        }
        return false;
    }

    private void showHelpDialog() {
        new AlertDialog.Builder(getActivity(), R.style.AlertDialog)
                .setTitle(getString(R.string.info_dialog_title))
                .setMessage(getString(R.string.info_dialog_text))
                .setPositiveButton("OK", null)
                .show();
    }

    private void openManageSubscription() {
        Uri.Builder uriBuilder = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon();
        Context context = getContext();

        // The active purchase's first product id and its package come first; otherwise the sku
        // stored by ClientLogger is used with this app's package, and with neither one the page
        // opens with no parameters.
        if (activePurchase != null && !activePurchase.getProducts().isEmpty()) {
            uriBuilder.appendQueryParameter("sku", activePurchase.getProducts().get(0))
                    .appendQueryParameter("package", activePurchase.getPackageName());
        } else if (ClientLogger.getSku(context) != null) {
            uriBuilder.appendQueryParameter("sku", ClientLogger.getSku(context))
                    .appendQueryParameter("package", context.getPackageName());
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, uriBuilder.build());
        startActivity(intent);
    }

    // Handle updates from the Sku details and subscription status.
    public void onPurchaseUpdated(@Nullable Purchase purchase) {
        // requireActivity throws when the fragment is not added, so updates for a detached
        // fragment are dropped; runOnUiThread runs the update at once on the UI thread and posts
        // it from any other thread.
        if (!isAdded()) {
            return;
        }

        requireActivity().runOnUiThread(() -> updatePurchase(purchase));
    }

    public void onSkusUpdated(@Nullable Collection<ProductInfo> skus) {
        if (!isAdded()) {
            return;
        }

        requireActivity().runOnUiThread(() -> updateSkus(skus));
    }

    /**
     * The cancelled case needs a date and sets only the message; the other handled states set both
     * title and message, and any other state leaves the banner as it is.
     */
    public void showSubscriptionState(PurchaseStatusResponse.State state, Date date) {
        switch (state) {
            case CANCELLED:
                if (date != null) {
                    setBannerVisible(true);
                    Date now = new Date();
                    // Whole days left, truncated by integer division: an expiry 2.5 days ahead
                    // gives 216000 seconds / 86400 = 2, and a past date gives zero or less.
                    long days = ((date.getTime() - now.getTime()) / 1000) / (24 * 3600);
                    String message = String.format(getString(R.string.subscription_cancelled_message), days);
                    statusMessage.setText(message);
                }
                break;
            case IN_GRACE:
            case ON_HOLD:
                setBannerVisible(true);
                statusTitle.setText(R.string.subscription_on_hold_title);
                statusMessage.setText(R.string.subscription_on_hold_message);
                break;
            case PAUSED:
                setBannerVisible(true);
                statusTitle.setText(R.string.subscription_paused_title);
                statusMessage.setText(R.string.subscription_paused_message);
                break;
            default:
                break;
        }
    }

    /**
     * progressBar is assigned in onCreateView, so callers must wait until the view exists.
     */
    public void setLoadingVisible(boolean visible) {
        progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Any context that does not implement SkuSelectionListener fails at once with a
        // RuntimeException.
        if (context instanceof SkuSelectionListener) {
            listener = (SkuSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.logSubscriptionViewOpened();
    }

    private void updatePurchase(Purchase purchase) {
        activePurchase = purchase;
        // The banner follows the purchase, shown when one exists and hidden when none does, which
        // can hide a banner that showSubscriptionState just showed.
        setBannerVisible(purchase != null);
        subscriptionStatus.setText(getSubscriptionStatusText());
    }

    private void updateSkus(Collection skus) {
        this.skus = skus;
        loadingView.setVisibility(View.GONE);
        // The status text is refreshed here too, because the intro-price check reads the new list.
        subscriptionStatus.setText(getSubscriptionStatusText());
        rebuildSkuList();
    }
}
