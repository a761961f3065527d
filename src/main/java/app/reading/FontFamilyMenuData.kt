/*
 * Carries the font menu's two flags and chosen font through an Android Parcel; the Parcel
 * constructor reads the fields in exactly the order writeToParcel writes them.
 */
package app.reading

import android.os.Parcel
import android.os.Parcelable
import org.pridara.duchinese.util.ChineseFont

data class FontFamilyMenuData(
    val isUserSubscribed: Boolean,
    val useComplexScript: Boolean,
    val selectedFontFamily: ChineseFont
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readByte() != 0.toByte(),
        parcel.readByte() != 0.toByte(),
        ChineseFont.values()[parcel.readInt()]
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeByte(if (isUserSubscribed) 1 else 0)
        parcel.writeByte(if (useComplexScript) 1 else 0)
        // The font travels as its enum ordinal, so reordering ChineseFont changes what stored
        // parcels decode to.
        parcel.writeInt(selectedFontFamily.ordinal)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<FontFamilyMenuData> {
        override fun createFromParcel(parcel: Parcel): FontFamilyMenuData {
            return FontFamilyMenuData(parcel)
        }

        override fun newArray(size: Int): Array<FontFamilyMenuData?> {
            return arrayOfNulls(size)
        }
    }
}
