/*
 * Names four example kinds, each bound by Jackson to a lowercase JSON string; unknown or null
 * input to fromString gives null.
 */
package org.pridara.duchinese.models

import com.fasterxml.jackson.annotation.JsonProperty

enum class ExampleType {
    @JsonProperty("correct") CORRECT,
    @JsonProperty("incorrect") INCORRECT,
    @JsonProperty("numbered") NUMBERED,
    @JsonProperty("unnumbered") UNNUMBERED;

    /**
     * Returns the same text as the JsonProperty names, so fromString(x.string) gives back x.
     */
    val string: String
        get() = when (this) {
            CORRECT -> "correct"
            INCORRECT -> "incorrect"
            NUMBERED -> "numbered"
            UNNUMBERED -> "unnumbered"
        }

    companion object {
        fun fromString(typeString: String?): ExampleType? = when (typeString) {
            "correct" -> CORRECT
            "incorrect" -> INCORRECT
            "numbered" -> NUMBERED
            "unnumbered" -> UNNUMBERED
            else -> null
        }
    }
}
