/*
 * Presents an introductory subscription offer read from IntroductoryOfferCache and lets the user
 * buy it through BillingActivity. onCreate binds the views, starts the animation in the loading
 * state, then calls setUpBilling. onBillingStatus looks for the store product whose id matches the
 * offer's offerId; on a match, showProductDetails fills in the prices and ends loading. Start
 * trial launches the purchase for that product, while No thanks, the close button and a cancelled
 * purchase finish with result code 1001. A billing failure or a missing product opens the support
 * dialog instead.
 */
package org.pridara.duchinese.ui.views

import android.graphics.Paint
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import app.billing2.BillingManager
import app.cache.IntroductoryOfferCache
import com.airbnb.lottie.LottieAnimationView
import app.content2.DeviceUtils
import java.text.NumberFormat
import java.util.Currency
import org.pridara.duchinese.R
import org.pridara.duchinese.models.json.JsonIntroductoryOffer
import app.billing.ProductInfo
import app.purchase.BillingActivity

class IntroductoryOfferActivity : BillingActivity() {

    companion object

    private lateinit var mAnimationContainerView: LinearLayout
    private lateinit var mAnimationView: LottieAnimationView
    private lateinit var mScrollViewContentView: LinearLayout
    private lateinit var mDiscountTitleContainerView: LinearLayout
    private lateinit var mPriceOriginalLabel: TextView
    private lateinit var mPriceOfferLabel: TextView
    private lateinit var mCurrencyLabel: TextView
    private lateinit var mDiscountYearLabel: TextView
    private lateinit var mDiscountDescriptionLabel: TextView
    private lateinit var mStartTrialButton: Button
    private lateinit var mNoThanksButton: Button
    private lateinit var mCloseButton: ImageButton
    private lateinit var mPriceContainerView: LinearLayout
    private lateinit var mPaymentDescriptionLabel: TextView
    private lateinit var mLoadingView: View

    // Read on first use: the activity has no context while its fields are initialised.
    private val introductoryOffer: JsonIntroductoryOffer? by lazy { IntroductoryOfferCache.getInstance(this).readOffer() }
    private var selectedProduct: ProductInfo? = null

    /**
     * Sets result code 1001 and plays slide_out_right as the exit with no enter animation; every
     * exit goes through here except the one for unavailable billing.
     */
    private fun finishWithResult() {
        setResult(1001)
        finish()
        overridePendingTransition(0, R.anim.slide_out_right)
    }

    /**
     * Only shows the support dialog; the activity stays open in whatever state it was in.
     */
    private fun closeBillingFlow() {
        DeviceUtils.showSupportDialog(this)
    }

    override fun onBillingStatus(isBillingAvailable: Boolean) {
        if (!isBillingAvailable) {
            finish()
        } else {
            // With no cached offer the method returns here, and the screen stays in its loading
            // state.
            val skuIds = introductoryOffer?.offerId ?: return

            val skuList = ProductInfo.extractProductIds(arrayOf(skuIds))

            if (skuList.isEmpty()) {
                closeBillingFlow()
                return
            }

            // Product details lead to showProductDetails, while a failure or no matching product
            // leads to the support dialog.
            onPermissionsResult(object : BillingManager.BillingCallback {
                override fun onSkuDetails(list: List<ProductInfo>) {
                    // The list may hold other products; only the one whose id equals offerId is
                    // kept.
                    selectedProduct = list.firstOrNull { it.id == skuIds }

                    val product = selectedProduct
                    if (product != null) {
                        showProductDetails(product)
                    } else {
                        closeBillingFlow()
                    }
                }

                override fun onFailure() {
                    closeBillingFlow()
                }
            }, skuList)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_offer)

        bindViews()
        setupViews()

        setUpBilling()
    }

    override fun onBillingConnected() {}

    override fun onPurchaseCanceled() {
        finishWithResult()
    }

    private fun bindViews() {
        mAnimationContainerView = findViewById(R.id.animationContainer)
        mAnimationView = findViewById(R.id.animation_view)
        mScrollViewContentView = findViewById(R.id.scrollViewContent)
        mDiscountTitleContainerView = findViewById(R.id.discountTitleContainer)
        mPriceOriginalLabel = findViewById(R.id.priceOriginalLabel)
        mPriceOfferLabel = findViewById(R.id.priceOfferLabel)
        mCurrencyLabel = findViewById(R.id.currencyLabel)
        mDiscountYearLabel = findViewById(R.id.discountYearLabel)
        mDiscountDescriptionLabel = findViewById(R.id.discountDescriptionLabel)
        mStartTrialButton = findViewById(R.id.startTrialButton)
        mNoThanksButton = findViewById(R.id.noThanksButton)
        mCloseButton = findViewById(R.id.closeButton)
        mPriceContainerView = findViewById(R.id.priceContainer)
        mPaymentDescriptionLabel = findViewById(R.id.paymentDescriptionLabel)
        mLoadingView = findViewById(R.id.loadingProgressBar)
    }

    /**
     * Uses the default locale's currency format with exactly two decimals and the product's
     * currency, so 4.5 with USD in a US locale prints $4.50. Currency.getInstance throws
     * IllegalArgumentException for a code it does not know.
     */
    private fun formatPrice(price: Double, currencyCode: String): String {
        return NumberFormat.getCurrencyInstance().apply {
            maximumFractionDigits = 2
            minimumFractionDigits = 2
            currency = Currency.getInstance(currencyCode)
        }.format(price)
    }

    private fun onStartTrialClicked() {
        // selectedProduct stays null until billing returns a matching product, so tapping before
        // then closes the offer instead of buying.
        val product = selectedProduct

        if (product != null) {
            launchPurchase(product)
        } else {
            finishWithResult()
        }
    }

    /**
     * Loading shows only the progress view and hides the prices, descriptions and both buttons;
     * the close button and the animation are not touched here.
     */
    private fun setLoading(isLoading: Boolean) {
        mLoadingView.visibility = if (isLoading) View.VISIBLE else View.GONE
        mPriceContainerView.visibility = if (isLoading) View.GONE else View.VISIBLE
        mPaymentDescriptionLabel.visibility = if (isLoading) View.GONE else View.VISIBLE
        mDiscountTitleContainerView.visibility = if (isLoading) View.GONE else View.VISIBLE
        mNoThanksButton.visibility = if (isLoading) View.GONE else View.VISIBLE
        mStartTrialButton.visibility = if (isLoading) View.GONE else View.VISIBLE
    }

    private fun setupViews() {
        mPriceOriginalLabel.paintFlags = mPriceOriginalLabel.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

        mAnimationView.playAnimation()
        // Posted so it runs after layout, when the animation container reports its real height.
        mAnimationContainerView.post { adjustLayoutHeights() }

        mStartTrialButton.setOnClickListener { onStartTrialClicked() }
        mNoThanksButton.setOnClickListener { finishWithResult() }
        mCloseButton.setOnClickListener { finishWithResult() }

        // Ensure views starts in loading state as we lazy load the offer
        setLoading(true)
    }

    private fun adjustLayoutHeights() {
        // Anchor the scrollView to the bottom of the animation
        val scrollViewContentParams = (mScrollViewContentView.layoutParams as FrameLayout.LayoutParams)
        scrollViewContentParams.setMargins(0, mAnimationContainerView.height, 0, 0)
        mScrollViewContentView.layoutParams = scrollViewContentParams

        val contentHeight = findViewById<View>(android.R.id.content).height
        // With a 1800 px content area and a 600 px animation, the top margin is 600 and both the
        // content minimum and the loading view get 1200, filling the rest of the screen.
        mScrollViewContentView.minimumHeight = contentHeight - scrollViewContentParams.topMargin

        // Let the loading indicator fill the space below the animation
        val loadingParams = (mLoadingView.layoutParams as LinearLayout.LayoutParams)
        loadingParams.height = contentHeight - scrollViewContentParams.topMargin
        mLoadingView.layoutParams = loadingParams
    }

    private fun showProductDetails(product: ProductInfo) {
        // Loading ends before the offer is checked, so a missing offer leaves the views shown
        // without prices filled in.
        setLoading(false)

        val offer = introductoryOffer ?: return

        val discountPrice = product.price
        // The store price is the discounted one, so the original is found by dividing it by the
        // share left after offerPercentage is taken off.
        val originalPrice = if (offer.isDiscount) {
            discountPrice / (1 - offer.offerPercentage / 100)
        } else {
            discountPrice // Assume price is original price.
        }

        // setLoading(false) has just made the discount title visible, so this branch decides
        // whether it stays visible.
        if (offer.isDiscount) {
            mDiscountTitleContainerView.visibility = View.VISIBLE
            mPriceOriginalLabel.visibility = View.VISIBLE
            mPriceOriginalLabel.text = formatPrice(originalPrice, product.currencyCode)
            mDiscountYearLabel.text = getString(R.string.offer_price_discounted_one_year_label)
        } else {
            mDiscountTitleContainerView.visibility = View.GONE
            mPriceOriginalLabel.visibility = View.GONE
            mDiscountYearLabel.text = getString(R.string.offer_price_one_year_label)
        }

        mCurrencyLabel.text = product.currencyCode
        mPriceOfferLabel.text = formatPrice(discountPrice, product.currencyCode)

        // The monthly figure is the yearly price divided by 12; for example, 60.00 becomes 5.00,
        // passed with the currency code into offer_discount_description.
        mDiscountDescriptionLabel.text = resources.getString(
                R.string.offer_discount_description,
                formatPrice(discountPrice / 12, product.currencyCode),
                product.currencyCode
        )
    }

}
