/*
 * Holds a start and an end int and writes them to a Parcel in that order. CREATOR reads two ints
 * back, and since Kotlin evaluates arguments left to right, the first one read becomes start
 * again.
 */
package org.pridara.duchinese.util

import android.os.Parcel
import android.os.Parcelable

/**
 * A span of word indices: start inclusive, end exclusive.
 */
data class Range(@JvmField val start: Int, @JvmField val end: Int) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(start)
        parcel.writeInt(end)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Range> {
        override fun createFromParcel(parcel: Parcel): Range = Range(parcel.readInt(), parcel.readInt())

        override fun newArray(size: Int): Array<Range?> = arrayOfNulls(size)
    }
}
