/*
 * Parcels a single name string as field 1 of a length-prefixed object; ItemListCreator reads a
 * list of these objects. A null name writes no field, and the creator then leaves name null, so
 * null survives the round trip. The creator skips any other field number by its length.
 */
package app.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One item of a ParcelableItemList: a name, parcelled as field 1.
 */
public final class ItemEntry extends ParcelUtilsBase.AbstractSafeParcelable {
    public static final Parcelable.Creator<ItemEntry> CREATOR = new Parcelable.Creator<ItemEntry>() {
        @Override
        public ItemEntry createFromParcel(Parcel parcel) {
            String name = null;
            // The object's length sets where reading stops.
            int end = ParcelUtilsBase.ParcelReader.readObjectEnd(parcel);
            while (parcel.dataPosition() < end) {
                if (parcel.readInt() == 1) {
                    name = ParcelUtilsBase.ParcelReader.readString(parcel);
                } else {
                    ParcelUtilsBase.ParcelReader.skipField(parcel);
                }
            }
            return new ItemEntry(name);
        }

        @Override
        public ItemEntry[] newArray(int size) {
            return new ItemEntry[size];
        }
    };
    public final String name;

    public ItemEntry(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelUtilsBase.ParcelWriter.beginObjectHeader(parcel);
        // Writes the id, a length, then the string; a reader that does not know field 1 can skip
        // it by that length.
        ParcelUtilsBase.ParcelWriter.writeString(parcel, 1, name);
        ParcelUtilsBase.ParcelWriter.finishObjectHeader(parcel, start);
    }
}
