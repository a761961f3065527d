/*
 * Models one purchasable subscription entry and parses slash-separated ids of the form
 * product/basePlan or product/basePlan/offer. normalizeIds trims each id to at most three segments
 * and drops single-segment ids, and extractProductIds collects the distinct product parts.
 */
package app.billing

import com.android.billingclient.api.ProductDetails

interface ProductInfo {
     val productDetails: ProductDetails
     val id: String
    val title: String
    val period: String?
    val formattedPrice: String?
    val price: Double
    val currencyCode: String
    val isBasePlan: Boolean
    val offerToken2: String?

    companion object Helper {
        @JvmStatic
        fun normalizeIds(data: Array<String>): Array<String> {
            return data.mapNotNull {
                // Trailing empty segments are removed first, so "a/b/" counts as two parts and
                // gives "a/b"; anything past the third segment is cut, so "a/b/c/d" gives "a/b/c".
                val part = it.split("/").dropLastWhile { it.isEmpty() }.toTypedArray()
                when {
                    part.size > 2 -> {
                        part[0] + "/" + part[1] + "/" + part[2]
                    }
                    part.size == 2 -> {
                        part[0] + "/" + part[1]
                    }
                    else -> {
                        null
                    }
                }
            }.toTypedArray()
        }
        @JvmStatic
        fun extractProductIds(data: Array<String>): List<String> {
            // A hash set removes duplicates, so "a/x" and "a/y" yield "a" once, and the returned
            // order is not defined.
            val ids = hashSetOf<String>()
            for (consumable in data) {
                val parts = consumable.split("/").dropLastWhile { it.isEmpty() }
                if (parts.size > 1) {
                    ids.add(parts[0])
                }
            }
            return ids.toList()
        }

    }

}
