/*
 * Marshals getService into binder transaction 1: the interface token, the callbacks binder, then
 * the request behind a presence flag.
 */
package app.service;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Calls a broker in another process over its binder.
 */
public final class ServiceBrokerProxy extends AccountAccessorBase.AidlProxyBase implements ServiceBrokerInterface {
    public static final String DESCRIPTOR = "com.google.android.gms.common.internal.IGmsServiceBroker";
    public static final int GET_SERVICE = 1;

    ServiceBrokerProxy(IBinder binder) {
        super(binder, DESCRIPTOR);
    }

    @Override
    public void getService(IBinder callbacks, ServiceRequest request) throws RemoteException {
        Parcel data = obtainAndWriteInterfaceToken();
        data.writeStrongBinder(callbacks);
        AccountAccessorBase.ParcelUtils.writeParcelable(data, request);
        // The reply holds only the exception header, so it is recycled at once; any remote
        // exception is rethrown by transactAndReadException.
        transactAndReadException(GET_SERVICE, data).recycle();
    }
}
