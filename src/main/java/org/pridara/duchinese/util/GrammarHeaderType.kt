/*
 * Style of a grammar article header, read from the Contentful "type" string or by Jackson from
 * JSON.
 */
package org.pridara.duchinese.util

import com.fasterxml.jackson.annotation.JsonProperty

enum class GrammarHeaderType {
    @JsonProperty("primary") PRIMARY,
    @JsonProperty("warning") WARNING,
    @JsonProperty("success") SUCCESS;

    companion object {
        /**
         * Matches the lowercase names exactly; null or any other string, such as "Warning", falls
         * back to PRIMARY.
         */
        fun fromString(typeString: String?): GrammarHeaderType {
            return when (typeString) {
                "success" -> SUCCESS
                "primary" -> PRIMARY
                "warning" -> WARNING
                else -> PRIMARY
            }
        }
    }
}
