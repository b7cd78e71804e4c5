/*
 * A single broker call; the answer comes back later through the callbacks binder, not as a return
 * value.
 */
package app.service;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The broker service: answers a ServiceRequest through the callbacks binder.
 */
public interface ServiceBrokerInterface extends IInterface {
    void getService(IBinder callbacks, ServiceRequest request) throws RemoteException;
}
