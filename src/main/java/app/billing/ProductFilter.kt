package app.billing

/**
 * Filters subscriptions so that a base plan is dropped when one of its offers is listed.
 */
object ProductFilter {
    @JvmStatic
    fun filterProducts(productList: List<ProductInfo>): List<ProductInfo> {
        // Separate base plans and offers (plans with offer ids)

        val (basePlans, offers) = productList.partition { it.isBasePlan  }

        // Base plan keys of the offers (product id + base plan id, without the offer id)
        val basePlanKeys = offers.mapNotNull {id ->
            id.id.split("/").toTypedArray().let {
                // Only three-part ids count, e.g. "sub/p1m/intro" gives "sub/p1m"; other offers
                // suppress no base plan. Offers come first in the result.
                if (it.size == 3){
                    it[0] + "/" + it[1]
                } else {
                    null
                }
            }
        }.toSet()

        // Include base plans that don't have a corresponding offer
        val filteredBasePlans = basePlans.filterNot { basePlanKeys.contains(it.id) }

        // Combine offers and filtered base plans
        return offers + filteredBasePlans}
}
