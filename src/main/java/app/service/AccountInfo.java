/*
 * Carries the root config Bundle that a broker sends inside ResolvedConnectionInfo, parcelled in
 * ParcelUtilsBase's numbered-field layout. The creator reads fields up to the object's end, keeps
 * field 1 and skips any other field. A null config writes no field, so it reads back as null.
 */
package app.service;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * The account side of the connection info that a broker sends: its root config (field 1).
 */
public final class AccountInfo extends ParcelUtilsBase.AbstractSafeParcelable {
    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel parcel) {
            Bundle rootConfig = null;
            // end bounds the loop, so reading stops before any bytes that belong to the enclosing
            // object.
            int end = ParcelUtilsBase.ParcelReader.readObjectEnd(parcel);
            while (parcel.dataPosition() < end) {
                if (parcel.readInt() == 1) {
                    // The field's length is read and discarded; Bundle's creator then reads the
                    // bundle itself.
                    rootConfig = ParcelUtilsBase.ParcelReader.readParcelable(parcel, Bundle.CREATOR);
                } else {
                    // Unknown field numbers are passed over by their length rather than parsed.
                    ParcelUtilsBase.ParcelReader.skipField(parcel);
                }
            }
            return new AccountInfo(rootConfig);
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };
    private final Bundle rootConfig;

    public AccountInfo(Bundle rootConfig) {
        this.rootConfig = rootConfig;
    }

    public Bundle getRootConfig() {
        return rootConfig;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelUtilsBase.ParcelWriter.beginObjectHeader(parcel);
        // Field 1 is written only when rootConfig is non-null.
        ParcelUtilsBase.ParcelWriter.writeParcelable(parcel, 1, rootConfig);
        ParcelUtilsBase.ParcelWriter.finishObjectHeader(parcel, start);
    }
}
