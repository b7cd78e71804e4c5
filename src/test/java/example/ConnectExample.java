/*
 * Runs a minimal ServiceClient against BrokerServiceStub under Robolectric and prints what it
 * gets. The test installs the broker app, registers a binder under SERVICE_ID and binds the start
 * action to the broker. It then connects, idles the main looper, prints the state, disconnects and
 * prints again. ExampleClient's callbacks only print.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import app.service.ServiceClient;
import broker.BrokerServiceStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Connects a ServiceClient to the broker stand-in and prints what came back. Robolectric plays the
 * host: run it with `mvn -q test -Dtest=ConnectExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectExample {
    static final String ACTION = "example.START";
    /**
     * Must match the id registered with the broker; any other id gets the broker's unavailable
     * code.
     */
    static final int SERVICE_ID = 7;

    static class ExampleClient extends ServiceClient {
        ExampleClient(Context context) {
            super(context, Looper.getMainLooper(), SERVICE_ID, new ConnectionCallbacks() {
                @Override
                public void onConnected(android.os.Bundle bundle) {
                    System.out.println("onConnected");
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    System.out.println("onConnectionSuspended " + cause);
                }
            }, result -> System.out.println("onConnectionFailed " + result.getErrorCode()), null);
        }

        @Override
        protected String getStartServiceAction() {
            return ACTION;
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            // asBinder returns the binder from the broker, so the printed service is the binder
            // registered below.
            return () -> binder;
        }

        @Override
        public int getMinApkVersion() {
            return 1;
        }

        @Override
        protected String getServiceClassName() {
            return null;
        }
    }

    @Test
    public void run() {
        // The host's part: the broker app installed, and its broker bound for the start-service action.
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        // Version 1 meets the minimum of 1 from getMinApkVersion, so the availability check
        // passes.
        info.setLongVersionCode(1);
        shadowOf(app.getPackageManager()).installPackage(info);
        BrokerServiceStub broker = new BrokerServiceStub(null);
        broker.register(SERVICE_ID, new Binder("example service"));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ACTION).setPackage(info.packageName),
                new ComponentName(info.packageName, "Broker"), broker);

        ServiceClient client = new ExampleClient(app);
        client.connectWhenAvailable();
        // The connection steps are posted to the main looper, so nothing connects until it idles.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("isConnected: " + client.isConnected() + ", service: " + client.getService().asBinder()
                + ", package: " + client.getRemotePackageName());
        client.disconnect();
        System.out.println("isConnected: " + client.isConnected());
    }
}
