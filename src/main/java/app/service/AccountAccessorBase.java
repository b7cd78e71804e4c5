/*
 * Serves and calls the account accessor over binder. A subclass supplies getAccount(), and
 * onTransact answers transaction 2 with that account, written through ParcelUtils as a presence
 * flag followed by the account. asInterface returns the local object when the binder lives in this
 * process and otherwise wraps the binder in AccountAccessorProxy. AidlProxyBase holds the remote
 * binder and descriptor that proxies share. A proxy obtains a parcel that already carries the
 * token, adds its arguments, then calls transactAndReadException. That call recycles the request
 * parcel and hands back the reply.
 */
package app.service;

import android.accounts.Account;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * The binder that an app extends to hand out its account; transaction 2 answers with getAccount().
 */
public abstract class AccountAccessorBase extends Binder implements AccountAccessor {
    static final String DESCRIPTOR = "com.google.android.gms.common.internal.IAccountAccessor";

    protected AccountAccessorBase() {
        // Registering under DESCRIPTOR lets queryLocalInterface find this object in its own
        // process, so asInterface returns it directly instead of a proxy.
        attachInterface(this, DESCRIPTOR);
    }

    /** The local accessor behind the binder, else a proxy that calls it. */
    public static AccountAccessor asInterface(IBinder binder) {
        if (binder == null) {
            return null;
        }
        IInterface local = binder.queryLocalInterface(DESCRIPTOR);
        return local instanceof AccountAccessor ? (AccountAccessor) local : new AccountAccessorProxy(binder);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Every other code, including the standard interface queries, goes to Binder's default
        // handling.
        if (code != 2) {
            return super.onTransact(code, data, reply, flags);
        }
        // Throws SecurityException when the caller's token is not DESCRIPTOR; the proxy side
        // writes the token with writeInterfaceToken.
        data.enforceInterface(DESCRIPTOR);
        Account account = getAccount();
        // The exception header must come before the payload, because the caller runs readException
        // before reading the account.
        reply.writeNoException();
        ParcelUtils.writeParcelable(reply, account);
        return true;
    }

    /** Base of the binder proxies: writes the interface token and reads the remote exception back. */
    public static class AidlProxyBase implements IInterface {
        private final IBinder remote;
        private final String descriptor;

        protected AidlProxyBase(IBinder remote, String descriptor) {
            this.remote = remote;
            this.descriptor = descriptor;
        }

        @Override
        public IBinder asBinder() {
            return remote;
        }

        protected final Parcel obtainAndWriteInterfaceToken() {
            Parcel data = Parcel.obtain();
            data.writeInterfaceToken(descriptor);
            return data;
        }

        /** Sends the transaction and returns the reply, which the caller recycles. */
        protected final Parcel transactAndReadException(int code, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                remote.transact(code, data, reply, 0);
                // Rethrows on this side any exception that the remote wrote with writeException; a
                // normal reply only moves past the header.
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                // On failure the reply is recycled here, because the caller never receives it; on
                // success the caller owns the reply and must recycle it.
                reply.recycle();
                throw e;
            } finally {
                // The request parcel is recycled on every path, so a caller must not use data
                // after this call.
                data.recycle();
            }
        }
    }

    /** A Parcelable that may be null, written as a presence flag and then its contents. */
    public static final class ParcelUtils {
        private ParcelUtils() {
        }

        public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
            // A leading 0 means null and nothing more is read; any other value means the creator
            // reads the object that follows.
            return parcel.readInt() == 0 ? null : creator.createFromParcel(parcel);
        }

        public static void writeParcelable(Parcel parcel, Parcelable value) {
            if (value == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                value.writeToParcel(parcel, 0);
            }
        }
    }
}
