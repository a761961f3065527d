/*
 * Holds the options for opening a document in one of three modes (search terms, an emphasized
 * range, or a start time with autoplay and speed) and passes them between Android components as a
 * Parcelable. Each secondary constructor sets the matching type and fills only its own fields,
 * leaving the rest null. writeToParcel and the Parcel constructor must handle the six values in
 * the same order: the type and speed travel as ordinals, and autoplay travels as a nullable byte.
 */
package org.pridara.duchinese.models

import android.os.Parcel
import android.os.Parcelable
import db.byteToBoolean
import db.intToPlaybackSpeed
import org.pridara.duchinese.services.media.PlaybackSpeed
import org.pridara.duchinese.util.Range

data class DocumentOpenSettings(
    val type: DocumentOpenSettingsType,
    val searchTerms: ArrayList<String>?,
    val emphasisRange: Range?,
    val startTime: Long?,
    val autoplay: Boolean?,
    val playbackSpeed: PlaybackSpeed?
) : Parcelable {

    /**
     * Reads fields back in the exact order writeToParcel writes them; an unknown type ordinal
     * falls back to START_TIME through fromOrdinal.
     */
    constructor(parcel: Parcel) : this(
        DocumentOpenSettingsType.fromOrdinal(parcel.readValue(Int::class.java.classLoader) as Int),
        parcel.readValue(ArrayList::class.java.classLoader) as? ArrayList<String>,
        parcel.readParcelable<Parcelable>(Range::class.java.classLoader) as? Range,
        parcel.readValue(Long::class.java.classLoader) as Long?,
        byteToBoolean(parcel.readValue(Byte::class.java.classLoader) as Byte?),
        parcel.readValue(Int::class.java.classLoader).let { value -> intToPlaybackSpeed(value as Int?) }
    )

    constructor(searchTerms: ArrayList<String>) : this(
        DocumentOpenSettingsType.SEARCH_TERMS,
        searchTerms,
        null,
        null,
        null,
        null
    )

    constructor(emphasisRange: Range) : this(
        DocumentOpenSettingsType.EMPHASIS_RANGE,
        null,
        emphasisRange,
        null,
        null,
        null
    )

    constructor(startTime: Long, autoplay: Boolean, playbackSpeed: PlaybackSpeed) : this(
        DocumentOpenSettingsType.START_TIME,
        null,
        null,
        startTime,
        autoplay,
        playbackSpeed
    )

    /**
     * A null argument keeps the current value, so fields can be overridden but not cleared. For
     * example, copyWith(5000, null, null) changes only startTime and leaves type unchanged.
     */
    fun copyWith(startTime: Long?, autoplay: Boolean?, playbackSpeed: PlaybackSpeed?) = DocumentOpenSettings(
        type,
        searchTerms,
        emphasisRange,
        startTime ?: this.startTime,
        autoplay ?: this.autoplay,
        playbackSpeed ?: this.playbackSpeed
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeValue(type.ordinal)
        parcel.writeValue(searchTerms)
        parcel.writeParcelable(emphasisRange, flags)
        parcel.writeValue(startTime)
        // Nullable Boolean is stored as a nullable byte (1 = true, 0 = false)
        parcel.writeValue(when (autoplay) {
            true -> 1.toByte()
            false -> 0.toByte()
            else -> null
        })
        // Speed is written as its enum ordinal, or null when it is unset.
        parcel.writeValue(playbackSpeed?.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The companion is named CREATOR because the Parcelable contract needs a static field with
     * that name.
     */
    companion object CREATOR : Parcelable.Creator<DocumentOpenSettings> {
        override fun createFromParcel(parcel: Parcel): DocumentOpenSettings {
            return DocumentOpenSettings(parcel)
        }

        override fun newArray(size: Int): Array<DocumentOpenSettings?> {
            return arrayOfNulls(size)
        }
    }
}
