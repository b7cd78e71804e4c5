package app.service;

import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.Objects;

public final class ConnectResultTask extends ResultTask {
    final ServiceClient client2;

    public ConnectResultTask(ServiceClient serviceClient, int i, Bundle bundle) {
        super(serviceClient, i, bundle);
        this.client2 = Objects.requireNonNull(serviceClient);
    }

    @Override
    protected final void onFailure(ConnectionResult connectionResult) {
        ServiceClient serviceClient = client2;
        // When fallback is allowed and its class is present, the failure is rerouted through
        // postFailure instead of being reported.
        if (serviceClient.canFallback() && serviceClient.isFallbackClassPresent()) {
            serviceClient.postFailure(16);
        } else {
            serviceClient.connectionProgress.onConnectionResult(connectionResult);
            serviceClient.recordConnectionResult(connectionResult);
        }
    }

    @Override
    protected final boolean handleSuccess() {
        // Always returns true, so ResultTask never turns this success into code 8.
        client2.connectionProgress.onConnectionResult(ConnectionResult.RESULT_SUCCESS);
        return true;
    }
}
