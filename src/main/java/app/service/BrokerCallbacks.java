/*
 * Receives the broker's answer on a binder thread and forwards it to its ServiceClient. Each
 * answer carries the generation this binder was created with, so the client can tell apart answers
 * to earlier connection attempts. Codes other than ON_RESULT and ON_RESULT_WITH_INFO go to
 * Binder's default handling.
 */
package app.service;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The binder that the broker answers through, tagged with the client's generation. Each answer
 * carries a result code and the service binder, then the extras (ON_RESULT) or a
 * ResolvedConnectionInfo (ON_RESULT_WITH_INFO).
 */
public final class BrokerCallbacks extends Binder {
    public static final String DESCRIPTOR = "com.google.android.gms.common.internal.IGmsCallbacks";
    public static final int ON_RESULT = 1;
    public static final int ON_RESULT_WITH_INFO = 3;
    private final ServiceClient client;
    /**
     * Fixed at construction and passed back with every result, whatever the client's current
     * generation is by then.
     */
    private final int generation;

    BrokerCallbacks(ServiceClient client, int generation) {
        this.client = client;
        this.generation = generation;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != ON_RESULT && code != ON_RESULT_WITH_INFO) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        // The order of reads matches what the broker writes: the code, the binder, then one
        // flagged parcelable.
        int resultCode = data.readInt();
        IBinder service = data.readStrongBinder();
        Bundle extras = null;
        if (code == ON_RESULT) {
            extras = AccountAccessorBase.ParcelUtils.readParcelable(data, Bundle.CREATOR);
        } else {
            // ON_RESULT_WITH_INFO stores the connection info on the client before the result is
            // handled, and leaves extras null.
            client.setConnectionInfo(AccountAccessorBase.ParcelUtils.readParcelable(data, ResolvedConnectionInfo.CREATOR));
        }
        // Runs for both codes once the payload is read; the reply carries only the no-exception
        // header.
        client.onServiceResult(resultCode, service, extras, generation);
        reply.writeNoException();
        return true;
    }
}
