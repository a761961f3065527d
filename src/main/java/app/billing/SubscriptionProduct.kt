package app.billing

import com.android.billingclient.api.f_2

@Suppress("unused")
class SubscriptionProduct(override val productDetails: f_2, private val offerDetails: f_2.e_2) :
    ProductInfo {

    private val offerToken = offerDetails.c()
    /**
     * No offer id marks a base plan; its id then has two parts, while offers have three, as
     * ProductFilter expects.
     */
    private val basePlan: Boolean = offerDetails.b() == null
    override val id: String get() {
        return offerDetails.b()?.let {
            "${productDetails.c()}/${offerDetails.a()}/${it}"
        } ?: "${productDetails.c()}/${offerDetails.a()}"
    }
    override val title: String
        get() = when (offerDetails.a()) {
            "p1m" -> "1 Month"
            "p6m" -> "6 Months"
            "p1y" -> "12 Months"
            else -> "Premium Subscription"
        }

    override val period: String
        get() =   offerDetails.d().a().let {
            // Elvis binds tighter than ==, so a free first phase takes the period from the last
            // phase; no phases compares 1 and uses the first.
            if (offerDetails.d().a().firstOrNull()?.b() ?: 1L == 0L) {
                offerDetails.d().a().lastOrNull()?.a() ?: ""
            } else {
                offerDetails.d().a().firstOrNull()?.a() ?: ""
            }

        }

    override val formattedPrice: String = offerDetails.d().a().firstOrNull()?.c() ?: ""
    /**
     * Prices are in micros: 4_990_000 gives 4.99. A free first phase gives 0.0.
     */
    override val price: Double
        get() = (offerDetails.d().a().firstOrNull()?.b() ?: 0L) / 1_000_000.0

    override val isBasePlan: Boolean
        get() = basePlan

    override val offerToken2: String
        get() = offerToken

    companion object

}
