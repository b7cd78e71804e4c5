/*
 * Parcels the fourteen values of a service request as fields 1 to 14, numbered in constructor
 * order, through ParcelUtilsBase. The creator starts from a request filled with defaults and
 * overwrites only the fields it finds, so any field missing from the parcel keeps its default.
 * ServiceBrokerProxy writes a request behind a presence flag, after the callbacks binder.
 */
package app.service;

import android.accounts.Account;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Scope;

/**
 * What a client asks the broker for, parcelled with the fields numbered in constructor order.
 */
public final class ServiceRequest extends ParcelUtilsBase.AbstractSafeParcelable {
    /**
     * Zero-length arrays shared by every request; having no elements, they hold no per-request
     * data.
     */
    public static final Scope[] EMPTY_SCOPES = new Scope[0];
    public static final Feature[] DEFAULT_FEATURES = new Feature[0];
    public static final Parcelable.Creator<ServiceRequest> CREATOR = new Parcelable.Creator<ServiceRequest>() {
        @Override
        public ServiceRequest createFromParcel(Parcel parcel) {
            // Defaults for absent fields are 0 for numbers, false for booleans, null for strings,
            // the binder and the account, EMPTY_SCOPES, DEFAULT_FEATURES for both feature arrays,
            // and a new empty Bundle. So a request written with null scopes reads back with
            // EMPTY_SCOPES, and null extraArgs reads back as an empty Bundle.
            ServiceRequest request = new ServiceRequest(0, 0, 0, null, null, EMPTY_SCOPES, new Bundle(), null, DEFAULT_FEATURES, DEFAULT_FEATURES, false, 0, false, null);
            int end = ParcelUtilsBase.ParcelReader.readObjectEnd(parcel);
            // Runs until the object's length is used up; each pass reads one field number and then
            // the matching reader.
            while (parcel.dataPosition() < end) {
                switch (parcel.readInt()) {
                    // The creator assigns the package-private fields directly instead of going
                    // through the constructor.
                    case 1: request.version = ParcelUtilsBase.ParcelReader.readInt(parcel); break;
                    case 2: request.serviceId = ParcelUtilsBase.ParcelReader.readInt(parcel); break;
                    case 3: request.clientVersion = ParcelUtilsBase.ParcelReader.readInt(parcel); break;
                    case 4: request.callingPackage = ParcelUtilsBase.ParcelReader.readString(parcel); break;
                    case 5: request.accountAccessorBinder = ParcelUtilsBase.ParcelReader.readBinder(parcel); break;
                    case 6: request.scopes = ParcelUtilsBase.ParcelReader.readTypedArray(parcel, Scope.CREATOR); break;
                    case 7: request.extraArgs = ParcelUtilsBase.ParcelReader.readParcelable(parcel, Bundle.CREATOR); break;
                    case 8: request.account = ParcelUtilsBase.ParcelReader.readParcelable(parcel, Account.CREATOR); break;
                    case 9: request.defaultFeatures = ParcelUtilsBase.ParcelReader.readTypedArray(parcel, Feature.CREATOR); break;
                    case 10: request.apiFeatures = ParcelUtilsBase.ParcelReader.readTypedArray(parcel, Feature.CREATOR); break;
                    case 11: request.flag = ParcelUtilsBase.ParcelReader.readBoolean(parcel); break;
                    case 12: request.flags = ParcelUtilsBase.ParcelReader.readInt(parcel); break;
                    case 13: request.requestsConnectionInfo = ParcelUtilsBase.ParcelReader.readBoolean(parcel); break;
                    case 14: request.attributionTag = ParcelUtilsBase.ParcelReader.readString(parcel); break;
                    // An unknown number is passed over by its length, so extra fields in the
                    // parcel do not stop the read.
                    default: ParcelUtilsBase.ParcelReader.skipField(parcel);
                }
            }
            return request;
        }

        @Override
        public ServiceRequest[] newArray(int size) {
            return new ServiceRequest[size];
        }
    };
    /**
     * Package-private fields are set only by the constructor and the creator in the shown code.
     */
    int version;
    public int serviceId;
    int clientVersion;
    public String callingPackage;
    public IBinder accountAccessorBinder;
    public Scope[] scopes;
    public Bundle extraArgs;
    public Account account;
    public Feature[] defaultFeatures;
    public Feature[] apiFeatures;
    /** Carried as the client gives them. */
    boolean flag;
    int flags;
    public boolean requestsConnectionInfo;
    public String attributionTag;

    /**
     * Stores every argument as given, without copying arrays or checking for null.
     */
    public ServiceRequest(int version, int serviceId, int clientVersion, String callingPackage, IBinder accountAccessorBinder, Scope[] scopes, Bundle extraArgs, Account account, Feature[] defaultFeatures, Feature[] apiFeatures, boolean flag, int flags, boolean requestsConnectionInfo, String attributionTag) {
        this.version = version;
        this.serviceId = serviceId;
        this.clientVersion = clientVersion;
        this.callingPackage = callingPackage;
        this.accountAccessorBinder = accountAccessorBinder;
        this.scopes = scopes;
        this.extraArgs = extraArgs;
        this.account = account;
        this.defaultFeatures = defaultFeatures;
        this.apiFeatures = apiFeatures;
        this.flag = flag;
        this.flags = flags;
        this.requestsConnectionInfo = requestsConnectionInfo;
        this.attributionTag = attributionTag;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        int start = ParcelUtilsBase.ParcelWriter.beginObjectHeader(parcel);
        // Ints and booleans are always written, so fields 1, 2, 3, 11, 12 and 13 appear in every
        // parcel.
        ParcelUtilsBase.ParcelWriter.writeInt(parcel, 1, version);
        ParcelUtilsBase.ParcelWriter.writeInt(parcel, 2, serviceId);
        ParcelUtilsBase.ParcelWriter.writeInt(parcel, 3, clientVersion);
        // A null callingPackage or attributionTag writes no field, and the creator's null default
        // stands.
        ParcelUtilsBase.ParcelWriter.writeString(parcel, 4, callingPackage);
        // A null binder writes no field; a present one is written as a strong binder after the
        // field length.
        ParcelUtilsBase.ParcelWriter.writeBinder(parcel, 5, accountAccessorBinder);
        // Non-null arrays are written as a size and then each element behind a presence flag. An
        // empty scopes array gives size 0 and reads back as an empty array.
        ParcelUtilsBase.ParcelWriter.writeTypedArray(parcel, 6, scopes);
        // Bundle and Account write their own contents inside the field, and their creators read
        // them back after the field length.
        ParcelUtilsBase.ParcelWriter.writeParcelable(parcel, 7, extraArgs);
        ParcelUtilsBase.ParcelWriter.writeParcelable(parcel, 8, account);
        ParcelUtilsBase.ParcelWriter.writeTypedArray(parcel, 9, defaultFeatures);
        ParcelUtilsBase.ParcelWriter.writeTypedArray(parcel, 10, apiFeatures);
        ParcelUtilsBase.ParcelWriter.writeBoolean(parcel, 11, flag);
        // this is required here, because the writeToParcel parameter flags shadows the field, and
        // field 12 carries the field's value.
        ParcelUtilsBase.ParcelWriter.writeInt(parcel, 12, this.flags);
        ParcelUtilsBase.ParcelWriter.writeBoolean(parcel, 13, requestsConnectionInfo);
        ParcelUtilsBase.ParcelWriter.writeString(parcel, 14, attributionTag);
        // Fills in the object length, which covers every field written above.
        ParcelUtilsBase.ParcelWriter.finishObjectHeader(parcel, start);
    }
}
