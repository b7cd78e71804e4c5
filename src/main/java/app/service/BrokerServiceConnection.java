/*
 * Receives the bind callbacks for one connection attempt of a ServiceClient and tags its messages
 * with the generation number it was created with. On connect it stores a broker under the client's
 * broker lock and then posts a status-0 result. The broker is the in-process object when the
 * binder is local, otherwise a proxy, and a null binder goes to postFailure(16) instead. On
 * disconnect it clears the broker and posts message 6 with cause 1.
 */
package app.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;

import java.util.Objects;

public final class BrokerServiceConnection implements ServiceConnection {
    final ServiceClient client;
    private final int generation;

    public BrokerServiceConnection(ServiceClient serviceClient, int i) {
        client = Objects.requireNonNull(serviceClient);
        this.generation = i;
    }


    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        ServiceClient serviceClient = this.client;
        if (iBinder == null) {
            serviceClient.postFailure(16);
            return;
        }
        synchronized (serviceClient.getBrokerLock()) {
            IInterface local = iBinder.queryLocalInterface(ServiceBrokerProxy.DESCRIPTOR);
            serviceClient.setServiceBroker(!(local instanceof ServiceBrokerInterface) ? new ServiceBrokerProxy(iBinder) : (ServiceBrokerInterface) local);
        }
        this.client.sendErrorResult(0, null, this.generation);
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        ServiceClient serviceClient = this.client;
        synchronized (serviceClient.getBrokerLock()) {
            serviceClient.setServiceBroker(null);
        }
        Handler handler = serviceClient.handler;
        handler.sendMessage(handler.obtainMessage(6, generation, 1));
    }

}
