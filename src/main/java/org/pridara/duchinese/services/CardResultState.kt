/*
 * Parcelable copy of a card result. writeToParcel and createFromParcel must agree on field order:
 * the card's own state first, then two nullable timestamps, then easiness, the three counters and
 * the memory state name.
 */
package org.pridara.duchinese.services

import android.os.Parcel
import android.os.Parcelable
import app.study.CardViewModelState

data class CardResultState(
    val card: CardViewModelState,
    val dueAt: Long?,
    val studiedAt: Long?,
    val easiness: Float,
    val failureCount: Int,
    val successCount: Int,
    val score: Int,
    val memoryState: MemoryState,
): Parcelable {
    /**
     * The card goes first because CardViewModelState.CREATOR reads from the same parcel position.
     * Reordering any write without changing the reads shifts every later field.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        card.writeToParcel(dest, flags)
        // Each nullable Long is written as a marker int, followed by the value only when it is
        // present. For example, a null dueAt writes just 0, so the reader sees 0 and skips
        // readLong.
        if (dueAt != null) {
            dest.writeInt(1)
            dest.writeLong(dueAt)
        } else {
            dest.writeInt(0)
        }

        if (studiedAt != null) {
            dest.writeInt(1)
            dest.writeLong(studiedAt)
        } else {
            dest.writeInt(0)
        }

        dest.writeFloat(easiness)
        dest.writeInt(failureCount)
        dest.writeInt(successCount)
        dest.writeInt(score)
        // The enum is stored by name. On read, valueOf throws if the name is not a current
        // MemoryState constant, and readString()!! throws if the string is null.
        dest.writeString(memoryState.name)
    }

    /**
     * Zero means the written contents include no file descriptors.
     */
    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<CardResultState> {
        override fun createFromParcel(parcel: Parcel): CardResultState {
            return CardResultState(
                card = CardViewModelState.CREATOR.createFromParcel(parcel),
                dueAt = if (parcel.readInt() == 0) null else parcel.readLong(),
                studiedAt = if (parcel.readInt() == 0) null else parcel.readLong(),
                easiness = parcel.readFloat(),
                failureCount = parcel.readInt(),
                successCount = parcel.readInt(),
                score = parcel.readInt(),
                memoryState = MemoryState.valueOf(parcel.readString()!!),
            )
        }

        /**
         * Parcelable.Creator requires this method; it returns an all-null array of the requested
         * size.
         */
        override fun newArray(size: Int): Array<CardResultState?> {
            return arrayOfNulls(size)
        }
    }
}
