/*
 * Applies a broker answer for a ServiceClient through ResultTask. On failure it notifies the
 * client's failed listener and records the result. On success it turns the binder into the service
 * interface, moves the client to state 4, clears the stored connection result and calls
 * onConnected with the service extras.
 */
package app.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;

import com.google.android.gms.common.ConnectionResult;

/**
 * The broker's answer: on success the service binder becomes the client's service interface and
 * the client is connected.
 */
final class PostInitTask extends ResultTask {
    private final IBinder binder;

    PostInitTask(ServiceClient client, int code, IBinder binder, Bundle extras) {
        super(client, code, extras);
        this.binder = binder;
    }

    @Override
    protected void onFailure(ConnectionResult connectionResult) {
        client.getConnectionFailedListener().onConnectionFailed(connectionResult);
        client.recordConnectionResult(connectionResult);
    }

    @Override
    protected boolean handleSuccess() {
        if (binder == null) {
            // A missing binder makes handleSuccess return false before any state change.
            return false;
        }
        IInterface service = client.createServiceInterface(binder);
        // The move to state 4 is tried from state 2 and then from state 3. If the interface is
        // null or neither attempt succeeds, handleSuccess returns false and onConnected is not
        // called.
        if (service == null || !(client.compareAndSetState(2, 4, service) || client.compareAndSetState(3, 4, service))) {
            return false;
        }
        // Clears any earlier connection result before the connected callback runs.
        client.setConnectionResult(null);
        client.getConnectionCallbacks().onConnected(client.getServiceExtras());
        return true;
    }
}
