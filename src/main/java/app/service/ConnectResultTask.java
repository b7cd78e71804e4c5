/*
 * Finishes a bind attempt on the client's handler. Success reports RESULT_SUCCESS to the stored
 * progress callbacks. Failure either retries through the fallback path with postFailure(16), or
 * reports and records the error.
 */
package app.service;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

public final class ConnectResultTask extends ResultTask {
    public ConnectResultTask(ServiceClient serviceClient, int i, Bundle bundle) {
        super(serviceClient, i, bundle);
    }

    @Override
    protected final void onFailure(ConnectionResult connectionResult) {
        ServiceClient serviceClient = client;
        if (serviceClient.canFallback() && serviceClient.isFallbackClassPresent()) {
            serviceClient.postFailure(16);
        } else {
            serviceClient.connectionProgress.onConnectionResult(connectionResult);
            serviceClient.recordConnectionResult(connectionResult);
        }
    }

    @Override
    protected final boolean handleSuccess() {
        client.connectionProgress.onConnectionResult(ConnectionResult.RESULT_SUCCESS);
        return true;
    }
}
