package org.pridara.duchinese.models

import kotlinx.serialization.Serializable
import org.pridara.duchinese.services.media.PlaybackSpeed
import app.serialization.PlaybackSpeedSerializer

@Serializable
data class SerializableDocumentOpenSettings(
    val type: DocumentOpenSettingsType = DocumentOpenSettingsType.START_TIME,
    val searchTerms: List<String>? = null,
    val emphasisRange: SerializableRange? = null,
    val startTime: Long? = null,
    val autoplay: Boolean? = null,
    @Serializable(with = PlaybackSpeedSerializer::class)
    val playbackSpeed: PlaybackSpeed? = null
) {
    constructor(searchTerms: List<String>) : this(
        type = DocumentOpenSettingsType.SEARCH_TERMS,
        searchTerms = searchTerms
    )

    constructor(emphasisRange: SerializableRange) : this(
        type = DocumentOpenSettingsType.EMPHASIS_RANGE,
        emphasisRange = emphasisRange
    )

    constructor(
        startTime: Long = 0L,
        autoplay: Boolean = false,
        playbackSpeed: PlaybackSpeed = PlaybackSpeed.NORMAL
    ) : this(
        type = DocumentOpenSettingsType.START_TIME,
        startTime = startTime,
        autoplay = autoplay,
        playbackSpeed = playbackSpeed
    )

    /**
     * A null argument keeps the current value, so this method can never clear a field to null. The
     * type tag is kept as well: copyWith(autoplay = true) on a SEARCH_TERMS value still converts
     * as search terms.
     */
    fun copyWith(
        startTime: Long? = null,
        autoplay: Boolean? = null,
        playbackSpeed: PlaybackSpeed? = null
    ): SerializableDocumentOpenSettings {
        return copy(
            startTime = startTime ?: this.startTime,
            autoplay = autoplay ?: this.autoplay,
            playbackSpeed = playbackSpeed ?: this.playbackSpeed
        )
    }

    fun toDocumentOpenSettings(): DocumentOpenSettings {
        return when (type) {
            DocumentOpenSettingsType.SEARCH_TERMS -> {
                // Null search terms become an empty list, copied into a new ArrayList.
                DocumentOpenSettings(ArrayList(searchTerms.orEmpty()))
            }
            DocumentOpenSettingsType.EMPHASIS_RANGE -> {
                // If the range is null or toRange() returns null, this falls back to start-time
                // settings at 0, with no autoplay and normal speed.
                emphasisRange?.let { range ->
                    val emphasis = range.toRange()
                    emphasis?.let { DocumentOpenSettings(it) }
                } ?: DocumentOpenSettings(0L, false, PlaybackSpeed.NORMAL)
            }
            DocumentOpenSettingsType.START_TIME -> {
                DocumentOpenSettings(
                    startTime ?: 0L,
                    autoplay ?: false,
                    playbackSpeed ?: PlaybackSpeed.NORMAL
                )
            }
        }
    }

    companion object {
        fun create(
            searchTerms: Array<String>? = null,
            emphasisRange: SerializableRange? = null,
            startTime: Long = 0L,
            autoplay: Boolean = false,
            playbackSpeed: PlaybackSpeed = PlaybackSpeed.NORMAL
        ): SerializableDocumentOpenSettings {
            // The branch order sets priority: non-empty search terms win over an emphasis range,
            // which wins over timing. An empty array counts as absent, so create(arrayOf(), range)
            // yields EMPHASIS_RANGE.
            return when {
                !searchTerms.isNullOrEmpty() -> {
                    SerializableDocumentOpenSettings(searchTerms = searchTerms.toList())
                }
                emphasisRange != null -> {
                    SerializableDocumentOpenSettings(emphasisRange = emphasisRange)
                }
                else -> {
                    SerializableDocumentOpenSettings(
                        startTime = startTime,
                        autoplay = autoplay,
                        playbackSpeed = playbackSpeed
                    )
                }
            }
        }
    }
}
