/*
 * Turns a status code and optional extras into a connection outcome; deliverResult ignores its
 * argument. For status 0 it asks the subclass handleSuccess, and if that returns false it resets
 * the client to state 1 and fails with status 8. Any other status also resets to state 1 and fails
 * with that status, plus any PendingIntent stored under the "pendingIntent" key, which is where
 * setState writes it.
 */
package app.service;

import android.app.PendingIntent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.Objects;

abstract class ResultTask extends TaskBase {
    final ServiceClient client;
    public final Bundle extras;
    public final int resultCode;

    protected ResultTask(ServiceClient serviceClient, int i, Bundle bundle) {
        super(serviceClient, Boolean.TRUE);
        this.client = Objects.requireNonNull(serviceClient);
        this.resultCode = i;
        this.extras = bundle;
    }

    @Override
    protected final void deliverResult(Object object) {
        PendingIntent pendingIntent = null;
        if (resultCode == 0) {
            if (!handleSuccess()) {
                this.client.resetState(1, null);
                onFailure(new ConnectionResult(8, null));
            }
        } else {
            this.client.resetState(1, null);
            Bundle bundle = this.extras;
            if (bundle != null) {
                pendingIntent = (PendingIntent) bundle.getParcelable("pendingIntent");
            }
            onFailure(new ConnectionResult(resultCode, pendingIntent));
        }
    }

    protected abstract void onFailure(ConnectionResult connectionResult);

    protected abstract boolean handleSuccess();
}
