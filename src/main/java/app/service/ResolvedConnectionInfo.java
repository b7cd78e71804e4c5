/*
 * Pairs the broker's AccountInfo with the service's features, parcelled in ParcelUtilsBase's field
 * layout. BrokerCallbacks reads it after an ON_RESULT_WITH_INFO answer and stores it on the
 * client. The creator starts both values as null, so a null value that writeToParcel leaves out
 * reads back as null, and it skips unknown field numbers by their length.
 */
package app.service;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;

/**
 * Connection info that a broker sends with its answer: the account info (field 1) and the
 * features of the service (field 2).
 */
public final class ResolvedConnectionInfo extends ParcelUtilsBase.AbstractSafeParcelable {
    public static final Parcelable.Creator<ResolvedConnectionInfo> CREATOR = new Parcelable.Creator<ResolvedConnectionInfo>() {
        @Override
        public ResolvedConnectionInfo createFromParcel(Parcel parcel) {
            AccountInfo accountInfo = null;
            Feature[] features = null;
            int end = ParcelUtilsBase.ParcelReader.readObjectEnd(parcel);
            while (parcel.dataPosition() < end) {
                switch (parcel.readInt()) {
                    case 1:
                        // AccountInfo's creator reads its own object length right after this
                        // field's length, so two length ints sit back to back.
                        accountInfo = ParcelUtilsBase.ParcelReader.readParcelable(parcel, AccountInfo.CREATOR);
                        break;
                    case 2:
                        // An empty features array comes back as a zero-length array, while a null
                        // one has no field and stays null.
                        features = ParcelUtilsBase.ParcelReader.readTypedArray(parcel, Feature.CREATOR);
                        break;
                    default:
                        ParcelUtilsBase.ParcelReader.skipField(parcel);
                }
            }
            return new ResolvedConnectionInfo(accountInfo, features);
        }

        @Override
        public ResolvedConnectionInfo[] newArray(int size) {
            return new ResolvedConnectionInfo[size];
        }
    };
    /**
     * Package-private, so code in this package reads the values directly; there are no getters.
     */
    final AccountInfo accountInfo;
    final Feature[] features;

    public ResolvedConnectionInfo(AccountInfo accountInfo, Feature[] features) {
        this.accountInfo = accountInfo;
        this.features = features;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelUtilsBase.ParcelWriter.beginObjectHeader(parcel);
        ParcelUtilsBase.ParcelWriter.writeParcelable(parcel, 1, accountInfo);
        // Field 1 is written only when accountInfo is non-null, and field 2 only when features is
        // non-null.
        ParcelUtilsBase.ParcelWriter.writeTypedArray(parcel, 2, features);
        ParcelUtilsBase.ParcelWriter.finishObjectHeader(parcel, start);
    }
}
