package org.pridara.duchinese.models.json

import kotlinx.serialization.Serializable

/**
 * Holds the recommended lesson document, if one was returned.
 */
@Serializable(with = MyPageNextResponseSerializer::class)
class MyPageNextResponse(private val _recommendation: ListDocument? = null) {
    /**
     * Null whenever the serializer found no lesson document it could decode.
     */
    val recommendation: Studiable? get() = _recommendation
}
