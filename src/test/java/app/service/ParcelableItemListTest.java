/*
 * Checks that ParcelableItemList comes back whole from a parcel and that it reads a hand-built
 * parcel whose header holds a field id it doesn't know. roundTrip appends a marker int after the
 * list and reads it back after the list. Each round trip therefore also proves the reader stops
 * exactly where the list's own bytes end.
 */
package app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelableItemListTest {
    private static ParcelableItemList roundTrip(ParcelableItemList list) {
        Parcel parcel = Parcel.obtain();
        list.writeToParcel(parcel, 0);
        parcel.writeInt(42);
        parcel.setDataPosition(0);
        ParcelableItemList read = ParcelableItemList.CREATOR.createFromParcel(parcel);
        assertEquals(42, parcel.readInt());
        parcel.recycle();
        return read;
    }

    @Test
    public void versionAndItemsComeBackInOrder() {
        ParcelableItemList list = new ParcelableItemList(3, null);
        list.addItem(new ItemEntry("first"));
        list.addItem(new ItemEntry("second"));
        ParcelableItemList read = roundTrip(list);

        assertEquals(3, read.getVersion());
        assertEquals(2, read.getItems().size());
        assertEquals("first", ((ItemEntry) read.getItems().get(0)).name);
        assertEquals("second", ((ItemEntry) read.getItems().get(1)).name);
        // A list built with null items comes back with null items, not an empty list.
        assertNull(roundTrip(new ParcelableItemList(4, null)).getItems());
    }

    @Test
    public void unknownFieldIsSkipped() {
        Parcel parcel = Parcel.obtain();
        int start = ParcelUtilsBase.ParcelWriter.beginObjectHeader(parcel);
        // Field 9 is written first and the reader doesn't know it. The asserts on 5 and "only"
        // show that the version goes in field 1 and the items in field 2.
        ParcelUtilsBase.ParcelWriter.writeString(parcel, 9, "unknown");
        ParcelUtilsBase.ParcelWriter.writeInt(parcel, 1, 5);
        ParcelUtilsBase.ParcelWriter.writeTypedList(parcel, 2, List.of(new ItemEntry("only")), false);
        ParcelUtilsBase.ParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        ParcelableItemList read = ParcelableItemList.CREATOR.createFromParcel(parcel);

        assertEquals(5, read.getVersion());
        assertEquals("only", ((ItemEntry) read.getItems().get(0)).name);
        parcel.recycle();
    }
}
