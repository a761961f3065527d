/*
 * Parcelable snapshot of a card's id, word database id and flags. It holds no word and no removal
 * state. Fields go into and come out of the parcel in the same fixed order.
 */
package app.study

import android.os.Parcel
import android.os.Parcelable
import java.util.UUID

data class CardViewModelState(
    val id: UUID,
    val wordDbId: Int,
    var isNew: Boolean,
    var firstAppearance: Boolean
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Booleans are written as 1 or 0, and any nonzero value reads back as true; the order here
     * must match createFromParcel.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeSerializable(id)
        dest.writeInt(wordDbId)
        dest.writeInt(if (isNew) 1 else 0)
        dest.writeInt(if (firstAppearance) 1 else 0)
    }

    class CardViewModelStateCreator : Parcelable.Creator<CardViewModelState> {
        override fun createFromParcel(parcel: Parcel): CardViewModelState {
            return CardViewModelState(
                parcel.readSerializable() as UUID,
                parcel.readInt(),
                parcel.readInt() != 0,
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<CardViewModelState?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CardViewModelState> = CardViewModelStateCreator()
    }
}
