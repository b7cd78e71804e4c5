/*
 * Rebuilds a ParcelableItemList from ParcelUtilsBase's field layout, dispatching on each field
 * number until the object's end.
 */
package app.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Reads a ParcelableItemList back: the version (field 1) and the items (field 2).
 */
public final class ItemListCreator implements Parcelable.Creator<ParcelableItemList> {
    @Override
    public ParcelableItemList createFromParcel(Parcel parcel) {
        // Defaults for absent fields: version 0 and items null. An empty items field also gives
        // null, through readTypedList.
        int version = 0;
        List<ItemEntry> items = null;
        int end = ParcelUtilsBase.ParcelReader.readObjectEnd(parcel);
        while (parcel.dataPosition() < end) {
            switch (parcel.readInt()) {
                case 1:
                    version = ParcelUtilsBase.ParcelReader.readInt(parcel);
                    break;
                case 2:
                    // Each ItemEntry in the list follows its own presence flag, and a 0 flag
                    // yields a null entry.
                    items = ParcelUtilsBase.ParcelReader.readTypedList(parcel, ItemEntry.CREATOR);
                    break;
                default:
                    ParcelUtilsBase.ParcelReader.skipField(parcel);
            }
        }
        return new ParcelableItemList(version, items);
    }

    @Override
    public ParcelableItemList[] newArray(int size) {
        return new ParcelableItemList[size];
    }
}
