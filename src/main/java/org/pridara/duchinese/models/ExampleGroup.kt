/*
 * Holds a list of examples with an optional translation, built by Jackson or from a loosely typed
 * map.
 */
package org.pridara.duchinese.models

import com.fasterxml.jackson.annotation.JsonProperty

class ExampleGroup(
    @JsonProperty("examples")
    val examples: List<Example>,
    @JsonProperty("translation")
    val translation: String?
) {
    companion object {

        @Suppress("UNCHECKED_CAST")
        fun fromMap(data: Map<String, *>): ExampleGroup? {
            return ExampleGroup(
                (data["examples"] as? List<*>)?.map { item -> (item as? Map<String, *>)?.let { Example.fromMap(it) } }?.filterNotNull() ?: return null,
                data["translation"] as? String,
            )
        }

    }
}
