/*
 * Implements a self-describing parcel format. ParcelWriter brackets each object and field with a
 * 4-byte length and fills in that length once the contents are written. ParcelReader uses those
 * lengths to bound read loops and to skip fields. The single-value readers discard the field
 * length and rely on the value filling the field exactly; only skipField and readTypedList use the
 * length. Items inside typed lists go through AccountAccessorBase.ParcelUtils, so each item
 * carries its own presence flag.
 */
package app.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parcels objects as numbered fields. An object is its length and then its fields; a field is its
 * number, its length and its value, so a reader skips the fields that it doesn't know. A null
 * value writes no field.
 */
public final class ParcelUtilsBase {
    private ParcelUtilsBase() {
    }

    /** A Parcelable whose writeToParcel uses ParcelWriter and whose creator uses ParcelReader. */
    public abstract static class AbstractSafeParcelable implements Parcelable {
        @Override
        public int describeContents() {
            return 0;
        }
    }

    public static final class ParcelWriter {
        private ParcelWriter() {
        }

        /** Leaves room for the length and returns where the contents start. */
        public static int beginObjectHeader(Parcel parcel) {
            // Placeholder that finishObjectHeader overwrites, so the length always sits in the 4
            // bytes just before the returned position.
            parcel.writeInt(0);
            return parcel.dataPosition();
        }

        /** Writes the length of everything written since beginObjectHeader returned start. */
        public static void finishObjectHeader(Parcel parcel, int start) {
            int end = parcel.dataPosition();
            // Example: a begin at position 100 writes the placeholder at 100 and returns 104.
            // After 8 bytes of contents, end is 112, so 8 is written at 100 and the position goes
            // back to 112.
            parcel.setDataPosition(start - 4);
            parcel.writeInt(end - start);
            parcel.setDataPosition(end);
        }

        private static int beginField(Parcel parcel, int id) {
            // A field is its id followed by an object header; the reader consumes the id itself
            // before it calls a field reader.
            parcel.writeInt(id);
            return beginObjectHeader(parcel);
        }

        public static void writeInt(Parcel parcel, int id, int value) {
            int start = beginField(parcel, id);
            // writeInt(parcel, 1, 7) emits 1, 4, 7: the id, the length in bytes and the value.
            parcel.writeInt(value);
            finishObjectHeader(parcel, start);
        }

        public static void writeBoolean(Parcel parcel, int id, boolean value) {
            // Booleans travel as the ints 1 and 0, and readBoolean treats any non-zero value as
            // true.
            writeInt(parcel, id, value ? 1 : 0);
        }

        public static void writeString(Parcel parcel, int id, String value) {
            // A null string writes nothing, not even the id; writeBinder and writeParcelable do
            // the same, so the reader keeps its default.
            if (value != null) {
                int start = beginField(parcel, id);
                parcel.writeString(value);
                finishObjectHeader(parcel, start);
            }
        }

        public static void writeBinder(Parcel parcel, int id, IBinder value) {
            if (value != null) {
                int start = beginField(parcel, id);
                parcel.writeStrongBinder(value);
                finishObjectHeader(parcel, start);
            }
        }

        public static void writeParcelable(Parcel parcel, int id, Parcelable value) {
            if (value != null) {
                int start = beginField(parcel, id);
                value.writeToParcel(parcel, 0);
                finishObjectHeader(parcel, start);
            }
        }

        public static void writeTypedArray(Parcel parcel, int id, Parcelable[] values) {
            // Arrays reuse the list path with writeNull false, so a null array writes no field.
            writeTypedList(parcel, id, values == null ? null : Arrays.asList(values), false);
        }

        /** A null list writes an empty field when writeNull is set, which reads back as null. */
        public static void writeTypedList(Parcel parcel, int id, List<? extends Parcelable> list, boolean writeNull) {
            // Without writeNull, a null list is absent entirely and reads as whatever default the
            // caller's creator starts with.
            if (list == null && !writeNull) {
                return;
            }
            int start = beginField(parcel, id);
            if (list != null) {
                // A present list writes its size, then each item as a flag and its contents. Two
                // items give size 2, then 1 and the first item, then 1 and the second.
                parcel.writeInt(list.size());
                for (Parcelable item : list) {
                    // A null entry becomes a lone 0 and reads back as null.
                    AccountAccessorBase.ParcelUtils.writeParcelable(parcel, item);
                }
            }
            finishObjectHeader(parcel, start);
        }
    }

    /**
     * Reads what ParcelWriter wrote: readObjectEnd, then while the position is before that end,
     * a field number from parcel.readInt() and one of the readers below, or skipField.
     */
    public static final class ParcelReader {
        private ParcelReader() {
        }

        /** Reads a length and returns where that object or field ends. */
        public static int readObjectEnd(Parcel parcel) {
            // The length counts the bytes after the length int itself, which matches the end -
            // start that finishObjectHeader writes.
            int length = parcel.readInt();
            return parcel.dataPosition() + length;
        }

        public static void skipField(Parcel parcel) {
            // Moves past the field's contents without interpreting them.
            parcel.setDataPosition(readObjectEnd(parcel));
        }

        public static int readInt(Parcel parcel) {
            // Discards the field length; the value is the single int that follows it.
            parcel.readInt();
            return parcel.readInt();
        }

        public static boolean readBoolean(Parcel parcel) {
            return readInt(parcel) != 0;
        }

        public static String readString(Parcel parcel) {
            // The length is read but not checked, so the string reader must consume exactly the
            // field's contents.
            parcel.readInt();
            return parcel.readString();
        }

        public static IBinder readBinder(Parcel parcel) {
            parcel.readInt();
            return parcel.readStrongBinder();
        }

        public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            // The position is never reset to the field's end, so the creator must read exactly the
            // bytes that writeToParcel wrote.
            parcel.readInt();
            return creator.createFromParcel(parcel);
        }

        public static <T> T[] readTypedArray(Parcel parcel, Parcelable.Creator<T> creator) {
            List<T> list = readTypedList(parcel, creator);
            // Converting through creator.newArray gives an array of the creator's element type
            // rather than Object[].
            return list == null ? null : list.toArray(creator.newArray(list.size()));
        }

        public static <T> ArrayList<T> readTypedList(Parcel parcel, Parcelable.Creator<T> creator) {
            int end = readObjectEnd(parcel);
            // An empty field, which writeTypedList writes for a null list when writeNull is set,
            // reads as null rather than as an empty list.
            if (parcel.dataPosition() == end) {
                return null;
            }
            // An empty non-null list has size 0 and reads back as an empty list, not null.
            int size = parcel.readInt();
            ArrayList<T> list = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                list.add(AccountAccessorBase.ParcelUtils.readParcelable(parcel, creator));
            }
            return list;
        }
    }
}
