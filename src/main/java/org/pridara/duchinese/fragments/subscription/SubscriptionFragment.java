/*
 * Shows the subscription offers and the state of the user's current subscription: one row per
 * loaded product, a panel for an active purchase, and a panel for a website subscription. Callers
 * push data in through onProductsLoaded and onPurchaseChanged, which move to the UI thread before
 * storing products or the purchase in fields and redrawing. showSubscriptionStatus and
 * setWebsiteVisible change panels directly. The stored products and purchase together choose the
 * description text and the parameters added to the store's manage-subscriptions link. A tapped
 * product goes to the host, which onAttach requires to implement ProductSelectionListener, and the
 * update methods rely on the views bound in onCreateView.
 */
package org.pridara.duchinese.fragments.subscription;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.android.billingclient.api.Purchase;

import java.util.Collection;
import java.util.Date;

import org.pridara.duchinese.R;
import org.pridara.duchinese.models.json.PurchaseStatusResponse;

import rf.TokenStore;

import sf.Product;

import zf.Analytics;
import zf.CoverImageLoader;
import zf.ThemeUtils;

public class SubscriptionFragment extends Fragment {

    /**
     * Callback the host context must implement; products tapped in the list are forwarded to it.
     */
    public interface ProductSelectionListener {
        void onProductSelected(Product product);
    }

    /**
     * Set from the context in onAttach and cleared in C1; clicks check it for null, so a tap that
     * arrives after clearing is ignored.
     */
    private ProductSelectionListener listener;

    private View noSubscriptionView;
    private View activeSubscriptionView;
    private View websiteSubscriptionView;
    private View loadingProgress;

    private TextView purchaseDescription;

    private TextView activeTitle;
    private TextView activeDescription;

    /**
     * Latest collection from onProductsLoaded; null until then, which hasIntroPrice and
     * refreshProductList treat as nothing to show.
     */
    private Collection<Product> products;
    /**
     * Current purchase, or null when none; it selects the description wording and fills the manage
     * link.
     */
    private Purchase purchase;

    /**
     * Each row is inflated without attaching, so addView appends it to the container in iteration
     * order; each row's click passes its own product to onProductClicked.
     */
    private void addProductViews(LayoutInflater inflater, ViewGroup container, Collection<Product> products) {
        for (Product product : products) {
            View view = inflater.inflate(R.layout.view_subscription_product, container, false);

            TextView title = view.findViewById(R.id.product_title);
            TextView price = view.findViewById(R.id.product_price);
            title.setText(product.getTitle());
            price.setText(product.getPrice());

            view.setOnClickListener((View productView) -> onProductClicked(product, productView));
            container.addView(view);
        }
    }

    /**
     * An intro-price offer wins over an existing purchase, so with an introprice product and a
     * purchase the first string is used; with a purchase alone the change string; otherwise the
     * no-trial start string.
     */
    private String buildDescription() {
        String result;

        if (hasIntroPrice()) {
            result = getString(R.string.subscription_description);
        } else if (purchase != null) {
            result = getString(R.string.subscription_description_change);
        } else {
            result = getString(R.string.subscription_description_start_no_trial);
        }

        return result;
    }

    private void openAccountPage() {
        String url = "https://website.example/accounts";
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * True when any loaded product id contains introprice, e.g. ids monthly and yearly_introprice
     * give true; a null or empty collection gives false.
     */
    private boolean hasIntroPrice() {
        boolean result = false;

        if (products == null) { return false; }

        for (Product product : products) {
            if (product.getId().contains("introprice")) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Does nothing when no listener is attached.
     */
    private void onProductClicked(Product product, View view) {
        if (listener != null) {
            listener.onProductSelected(product);
        }
    }

    private void onManageClicked(View view) {
        openManageSubscriptions();
    }

    private void onStudentDiscountClicked(View view) {
        ThemeUtils.openPage(r0(), ThemeUtils.Destination.feedback);
    }

    private void onVisitWebsiteClicked(View view) {
        openAccountPage();
    }

    private void onWhySubscriptionClicked(View view) {
        showWhyDialog();
    }

    /**
     * The field is stored before the description is rebuilt because buildDescription reads it; a
     * null purchase hides the active panel.
     */
    private void showPurchase(Purchase p) {
        purchase = p;
        setActiveSubscriptionVisible(purchase != null);
        purchaseDescription.setText(buildDescription());
    }

    /**
     * Hides the spinner, rewrites the description because intro-price products can change it, then
     * rebuilds the rows.
     */
    private void showProducts(Collection<Product> products) {
        this.products = products;
        loadingProgress.setVisibility(View.GONE);
        purchaseDescription.setText(buildDescription());
        refreshProductList();
    }

    /**
     * The current purchase's first h() entry and its c() value take precedence; otherwise the sku
     * kept by TokenStore is paired with this app's package name; with neither, the page opens
     * without parameters.
     */
    private void openManageSubscriptions() {
        Uri.Builder builder = Uri.parse("https://play.google.com/store/account/subscriptions").buildUpon();
        Context context = r0();

        if (purchase != null) {
            builder
                .appendQueryParameter("sku", purchase.h().get(0))
                .appendQueryParameter("package", purchase.c());
        } else if (TokenStore.getSku(context) != null) {
            builder
                .appendQueryParameter("sku", TokenStore.getSku(context))
                .appendQueryParameter("package", context.getPackageName());
        }
        startActivity(new Intent(Intent.ACTION_VIEW, builder.build()));
    }

    /**
     * Rebuilds the rows from scratch; returns early when Y0() or k0() yields null, and clears old
     * rows before the null check, so a null collection leaves the list empty.
     */
    private void refreshProductList() {
        View rootView = Y0();

        if (rootView == null) { return; }

        Activity activity = k0();

        if (activity == null) { return; }

        LinearLayout productList = rootView.findViewById(R.id.product_list);
        LayoutInflater inflater = activity.getLayoutInflater();
        productList.removeAllViews();

        if (products == null) { return; }

        updateProductList(inflater, productList, products);
    }

    private void setActiveSubscriptionVisible(boolean visible) {
        activeSubscriptionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * An empty collection shows the no-subscription notice instead of rows.
     */
    private void updateProductList(LayoutInflater inflater, ViewGroup productList, Collection<Product> products) {
        if (products.size() != 0) {
            addProductViews(inflater, productList, products);
        } else {
            noSubscriptionView.setVisibility(View.VISIBLE);
        }
    }

    private void showWhyDialog() {
        new AlertDialog.Builder(k0())
                .t(getString(R.string.title_dialog_why_subscription))
                .h(getString(R.string.message_dialog_why_subscription))
                .o(android.R.string.ok, null)
                .v();
    }

    @Override
    public void C1() {
        super.C1();
        listener = null;
    }

    /**
     * Skips the update when d1() is false, then posts to the UI thread so the view changes run
     * there; the lambda captures the given purchase.
     */
    public void onPurchaseChanged(final Purchase purchase) {
        if (!d1()) { return; }

        t2().runOnUiThread(() -> showPurchase(purchase));
    }

    public void onProductsLoaded(final Collection<Product> products) {
        if (!d1()) { return; }

        t2().runOnUiThread(() -> showProducts(products));
    }

    /**
     * Adjusts the active panel for a reported state; any other state leaves the panel as it is.
     */
    public void showSubscriptionStatus(PurchaseStatusResponse.State state, Date nextDate) {
        switch (state) {
        case PAUSED: {
            setActiveSubscriptionVisible(true);
            activeTitle.setText(R.string.subscription_via_google_play_title_paused);
            activeDescription.setText(R.string.subscription_via_google_play_message);
        } break;
        case CANCELLED: {
            // Without a next date the cancelled state changes nothing.
            if (nextDate != null) {
                setActiveSubscriptionVisible(true);
                // Whole days left, truncated by integer division: a date 36 hours ahead gives 1,
                // one 12 hours past gives 0 and one 36 hours past gives -1.
                long days = (nextDate.getTime() - new Date().getTime()) / 1000 / 60 / 60 / 24;
                String message = String.format(getString(R.string.subscription_via_google_play_cancelled), days);
                activeDescription.setText(message);
            }
        } break;
        // Both states share the fix-payment title and text.
        case IN_GRACE:
        case ON_HOLD: {
            setActiveSubscriptionVisible(true);
            activeTitle.setText(R.string.subscription_via_google_play_title_problem);
            activeDescription.setText(R.string.subscription_via_google_play_message_fix_payment_method);
        } break;
        default:
            break;
        }
    }

    public void setWebsiteVisible(boolean visible) {
        websiteSubscriptionView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement ProductSelectionListener makes attaching throw.
        if (context instanceof ProductSelectionListener) {
            listener = (ProductSelectionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void u1(Bundle savedInstanceState) {
        super.u1(savedInstanceState);
        Analytics.init(r0());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscription, container, false);

        noSubscriptionView = view.findViewById(R.id.subscription_no_available);
        activeSubscriptionView = view.findViewById(R.id.active_subscription);
        activeTitle = view.findViewById(R.id.active_subscription_title);
        activeDescription = view.findViewById(R.id.active_subscription_description);
        purchaseDescription = view.findViewById(R.id.subscription_purchase_description);

        view.findViewById(R.id.active_subscription_button).setOnClickListener(this::onManageClicked);

        // Both status panels start hidden and are shown later by showPurchase,
        // showSubscriptionStatus or setWebsiteVisible.
        setActiveSubscriptionVisible(false);

        websiteSubscriptionView = view.findViewById(R.id.website_subscription);
        setWebsiteVisible(false);

        TextView studentDiscountLink = view.findViewById(R.id.student_discount_link);
        CoverImageLoader.setLinkClickListener(r0(), studentDiscountLink, this::onStudentDiscountClicked);

        TextView visitLink = view.findViewById(R.id.website_subscription_visit);
        CoverImageLoader.setLinkClickListener(r0(), visitLink, this::onVisitWebsiteClicked);

        view.findViewById(R.id.why_subscription_link).setOnClickListener(this::onWhySubscriptionClicked);

        loadingProgress = view.findViewById(R.id.subscriptions_loading_progress);

        // The spinner starts transparent and fades in after one medium animation delay over the
        // same duration, so a load that finishes within the delay hides it before it shows.
        loadingProgress.setAlpha(0);

        loadingProgress.animate()
                .alpha(1)
                .setStartDelay(M0().getInteger(android.R.integer.config_mediumAnimTime))
                .setDuration(M0().getInteger(android.R.integer.config_mediumAnimTime));

        return view;
    }
}
