/*
 * Wraps one subscription offer of a ProductDetails as a ProductInfo, reading price, currency and
 * period from its pricing phases. An offer with no offer id counts as a base plan and gets a
 * two-segment id.
 */
package app.billing

import com.android.billingclient.api.ProductDetails

@Suppress("unused")
class SubscriptionProduct(override val productDetails: ProductDetails, private val offerDetails: ProductDetails.SubscriptionOfferDetails) :
    ProductInfo {

    private val offerToken = offerDetails.offerToken
    private val basePlan: Boolean = offerDetails.offerId == null
    /**
     * For example, product "pro", base plan "p1m" and offer "trial" give "pro/p1m/trial"; without
     * an offer id the result is "pro/p1m".
     */
    override val id: String get() {
        return offerDetails.offerId?.let {
            "${productDetails.productId}/${offerDetails.basePlanId}/${it}"
        } ?: "${productDetails.productId}/${offerDetails.basePlanId}"
    }
    override val title: String
        get() = when (offerDetails.basePlanId) {
            "p1m" -> "1 Month"
            "p6m" -> "6 Months"
            "p1y" -> "12 Months"
            else -> "Premium Subscription"
        }

    override val period: String
        get() =   offerDetails.pricingPhases.pricingPhaseList.let {
            // When the first phase costs 0 micros, the last phase's billing period is reported
            // instead; an empty phase list makes the elvis default 1L, so the else branch runs and
            // returns an empty string.
            if (offerDetails.pricingPhases.pricingPhaseList.firstOrNull()?.priceAmountMicros ?: 1L == 0L) {
                offerDetails.pricingPhases.pricingPhaseList.lastOrNull()?.billingPeriod ?: ""
            } else {
                offerDetails.pricingPhases.pricingPhaseList.firstOrNull()?.billingPeriod ?: ""
            }

        }

    override val formattedPrice: String = offerDetails.pricingPhases.pricingPhaseList.firstOrNull()?.formattedPrice ?: ""
    /**
     * Micros are divided by one million, so 4990000 becomes 4.99; with no phases the price is 0.0.
     */
    override val price: Double
        get() = (offerDetails.pricingPhases.pricingPhaseList.firstOrNull()?.priceAmountMicros ?: 0L) / 1_000_000.0

    override val currencyCode: String = offerDetails.pricingPhases.pricingPhaseList.firstOrNull()?.priceCurrencyCode ?: ""

    override val isBasePlan: Boolean
        get() = basePlan

    override val offerToken2: String
        get() = offerToken

    companion object

}
