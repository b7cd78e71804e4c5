package app.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a version and a list of items, parcelled as field 1 and field 2.
 */
public class ParcelableItemList extends ParcelUtilsBase.AbstractSafeParcelable {
    public static final Parcelable.Creator<ParcelableItemList> CREATOR = new ItemListCreator();
    private final int version;
    private List items;

    public ParcelableItemList(int i, List list) {
        this.version = i;
        this.items = list;
    }

    public final int getVersion() {
        return version;
    }

    /**
     * Appends an ItemEntry to the list.
     * If the list is null, it will be initialized.
     * @param item The ItemEntry to add.
     */
    public final void addItem(ItemEntry item) {
        // The list is created on first add, so it stays null until an item is added or one is
        // passed in.
        if (items == null) {
            items = new ArrayList();
        }
        items.add(item);
    }

    /**
     * Returns the list of ItemEntry objects.
     * WARNING: Returns the internal list directly, not a defensive copy.
     * @return The list of ItemEntry, or null if none has been set.
     */
    public final List getItems() {
        return items;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // The position returned by beginObjectHeader must reach finishObjectHeader, and all field
        // writes must sit between the two calls.
        int headerPosition = ParcelUtilsBase.ParcelWriter.beginObjectHeader(parcel);
        ParcelUtilsBase.ParcelWriter.writeInt(parcel, 1, this.version);
        ParcelUtilsBase.ParcelWriter.writeTypedList(parcel, 2, this.items, false);
        ParcelUtilsBase.ParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
