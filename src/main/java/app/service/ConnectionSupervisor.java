/*
 * Keeps one instance per application context and turns a BindingConfig into a bind of the broker
 * service, limited to the configured package. With dynamic lookup, the intent is first resolved
 * through the package manager and pinned to the resolved component. When an executor is given,
 * binding goes through the executor overload of bindService. The outcome comes back as a
 * ConnectionResult instead of a boolean.
 */
package app.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;

import com.google.android.gms.common.ConnectionResult;

import java.util.concurrent.Executor;

/**
 * Binds and unbinds the broker service through the application context. A refused bind, or an
 * action that dynamic lookup cannot resolve, is reported as error code -1.
 */
public class ConnectionSupervisor {
    /**
     * Guarded by the class lock through the synchronized getInstance.
     */
    private static ConnectionSupervisor instance;
    private final Context context;

    ConnectionSupervisor(Context context) {
        this.context = context;
    }

    /** The shared instance for the application of the given context. */
    public static synchronized ConnectionSupervisor getInstance(Context context) {
        Context application = context.getApplicationContext();
        // A different application context replaces the stored instance, so only the instance for
        // the latest context is kept.
        if (instance == null || instance.context != application) {
            instance = new ConnectionSupervisor(application);
        }
        return instance;
    }

    public ConnectionResult bindService(BindingConfig config, ServiceConnection connection, String callingClass, Executor executor) {
        Intent intent = new Intent(config.action).setPackage(config.packageName);
        if (config.dynamicLookup) {
            ResolveInfo resolved = context.getPackageManager().resolveService(intent, 0);
            if (resolved == null || resolved.serviceInfo == null) {
                // When no service matches, the result is the same as a refused bind, and no bind
                // is attempted.
                return new ConnectionResult(-1, null);
            }
            // An explicit component makes the bind target exactly the service that resolveService
            // chose.
            intent.setComponent(new ComponentName(resolved.serviceInfo.packageName, resolved.serviceInfo.name));
        }
        // The executor overload takes the flags before the executor and the connection, unlike the
        // three-argument form.
        boolean bound = executor == null
                ? context.bindService(intent, connection, config.flags)
                : context.bindService(intent, config.flags, executor, connection);
        // A successful bind returns the shared RESULT_SUCCESS constant; any refusal becomes code
        // -1 with no resolution intent.
        return bound ? ConnectionResult.RESULT_SUCCESS : new ConnectionResult(-1, null);
    }

    public void unbindService(String action, String packageName, int flags, ServiceConnection connection, String callingClass, boolean dynamicLookup) {
        context.unbindService(connection);
    }
}
