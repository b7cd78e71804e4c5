/*
 * Drives ServiceClient through Robolectric's shadow application, which hands BrokerServiceStub to
 * any bind of the start action in the broker package; the broker answers service id 7 with
 * serviceBinder. Recorder turns every callback into a string in events, so each test asserts the
 * exact order of callbacks. Client exposes each override as a field a test sets before connecting.
 * Connecting goes through the main looper, so connect idles it after connectWhenAvailable.
 * getRemoteService on a connected client updates broker.request without idling.
 */
package app.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.app.Application;
import android.app.PendingIntent;
import android.content.AttributionSource;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;

import broker.BrokerServiceStub;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServiceClientTest {
    static final String GMS = "com.google.android.gms";
    static final String ACTION = "test.START";
    private final Application app = RuntimeEnvironment.getApplication();
    private final Binder serviceBinder = new Binder();
    /**
     * Shared with the broker, so a test can fill it before connecting and see it come back in the
     * connection info.
     */
    private final Bundle rootConfig = new Bundle();
    private final BrokerServiceStub broker = new BrokerServiceStub(rootConfig);
    private final List<String> events = new ArrayList<>();
    private final Recorder recorder = new Recorder();

    /**
     * One object fills all three listener roles; progress keeps the last result given to
     * onConnectionResult so a test can read its resolution.
     */
    class Recorder implements ServiceClient.ConnectionCallbacks, ServiceClient.OnConnectionFailedListener, ServiceClient.ConnectionProgressCallbacks {
        ConnectionResult progress;

        @Override
        public void onConnected(Bundle bundle) {
            events.add("connected");
        }

        @Override
        public void onConnectionSuspended(int cause) {
            events.add("suspended " + cause);
        }

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            events.add("failed " + result.getErrorCode());
        }

        @Override
        public void onConnectionResult(ConnectionResult result) {
            progress = result;
            events.add("progress " + result.getErrorCode());
        }
    }

    /** A client as an app writes one; the fields choose what its overrides answer. */
    class Client extends ServiceClient {
        String action = ACTION;
        String fallbackAction;
        /**
         * Compared with the version 20000000 that installBroker installs; one above it makes the
         * availability check answer 2.
         */
        int minApk = 1;
        boolean nullInterface;
        boolean binderAccount;
        boolean clientAccount;
        boolean compat;
        Account account;
        Bundle extras = new Bundle();
        Set scopes = Collections.emptySet();
        Feature[] features = new Feature[0];

        /**
         * Passes recorder as both the connection callbacks and the failure listener.
         */
        Client(int serviceId) {
            super(app, Looper.getMainLooper(), serviceId, recorder, recorder, null);
        }

        /**
         * Fixes service id 7 and takes a supervisor, so a test can override bindService and choose
         * what the bind returns.
         */
        Client(ConnectionSupervisor supervisor) {
            super(app, Looper.getMainLooper(), supervisor, GoogleApiAvailabilityLight.getInstance(), 7, recorder, recorder, null);
        }

        @Override
        protected String getStartServiceAction() {
            return action;
        }

        @Override
        protected IInterface createServiceInterface(IBinder binder) {
            // The lambda is IInterface's only method, asBinder, and returns the binder it was made
            // from so tests can compare it with serviceBinder; returning null makes the connect
            // fail with code 8.
            return nullInterface ? null : () -> binder;
        }

        @Override
        public int getMinApkVersion() {
            return minApk;
        }

        @Override
        protected String getServiceClassName() {
            return ServiceClientTest.class.getName();
        }

        @Override
        protected boolean canFallback() {
            // The one string both turns fallback on and is what getFallbackPackage answers; the
            // fallback test binds it as an action under the app's own package.
            return fallbackAction != null;
        }

        @Override
        protected String getFallbackPackage() {
            return fallbackAction;
        }

        @Override
        protected Bundle getRequestExtras() {
            return extras;
        }

        @Override
        protected Set getDefaultScopes() {
            return scopes;
        }

        @Override
        public Feature[] getAvailableFeatures() {
            return features;
        }

        @Override
        public Account getAccount() {
            return account;
        }

        @Override
        public boolean usesBinderAccount() {
            return binderAccount;
        }

        @Override
        public boolean usesClientAccount() {
            return clientAccount;
        }

        @Override
        public boolean usesCompatMode() {
            return compat;
        }
    }

    @Before
    public void installBroker() {
        // As on a device, unbinding doesn't call onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Installs the broker app at 20000000, far above the default minimum of 1, registers
        // serviceBinder under id 7 with one feature, then binds the start action to the broker.
        install(20000000);
        broker.register(7, serviceBinder, new Feature("feature", 3));
        bind(ACTION, GMS, broker);
    }

    private void install(long version) {
        PackageInfo info = new PackageInfo();
        info.packageName = GMS;
        info.setLongVersionCode(version);
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private void bind(String action, String packageName, IBinder binder) {
        // Robolectric then answers any bind of this action and package with the given binder under
        // that component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setPackage(packageName),
                new ComponentName(packageName, "Broker"), binder);
    }

    private Client connect(Client client) {
        // Nothing reaches the callbacks until the main looper runs the posted steps.
        client.connectWhenAvailable();
        idle();
        return client;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectsThroughTheBrokerProxy() {
        Client client = connect(new Client(7));

        assertEquals(List.of("connected"), events);
        assertTrue(client.isConnected());
        assertSame(serviceBinder, client.getService().asBinder());
        assertEquals(GMS, client.getRemotePackageName());
        // The id given to the constructor is what the broker read from the request.
        assertEquals(7, broker.request.serviceId);
    }

    @Test
    public void missingOrOldBrokerAppBindsNothing() {
        Client client = new Client(7);
        // One above the installed 20000000, so the check answers 2; once the package is deleted it
        // answers 1, and neither failure binds a connection.
        client.minApk = 20000001;
        connect(client);
        shadowOf(app.getPackageManager()).deletePackage(GMS);
        connect(new Client(7));

        assertEquals(List.of("failed 2", "failed 1"), events);
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void refusedBindReportsItsCodeAndResolution() {
        // Makes Robolectric's bindService return false for this action, which the client reports
        // as 16.
        shadowOf(app).declareActionUnbindable(ACTION);
        Client client = connect(new Client(7));
        assertEquals(List.of("failed 16"), events);
        assertFalse(client.isConnecting());

        PendingIntent resolution = PendingIntent.getActivity(app, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
        Client resolvable = new Client(new ConnectionSupervisor(app) {
            @Override
            public ConnectionResult bindService(BindingConfig config, android.content.ServiceConnection connection, String callingClass, Executor executor) {
                // A code of -1 with a resolution comes out as 16 carrying the same resolution.
                return new ConnectionResult(-1, resolution);
            }
        });
        // Connecting with progress callbacks routes the result to onConnectionResult instead of
        // the failed listener, as the events show.
        resolvable.connect(recorder);
        idle();
        assertEquals(List.of("failed 16", "progress 16"), events);
        assertSame(resolution, recorder.progress.getResolution());
        assertFalse(resolvable.isConnecting());

        install(211700000);
        Client lookup = new Client(7);
        // The installed version now equals the minimum, so the availability check passes. The
        // lookup action is bound to the broker, yet the connection still fails with 16.
        lookup.minApk = 211700000;
        lookup.action = "test.LOOKUP";
        bind(lookup.action, GMS, broker);
        connect(lookup);
        assertEquals("dynamic lookup resolves nothing", List.of("failed 16", "progress 16", "failed 16"), events);
    }

    @Test
    public void nullBinderIsReportedAndUnbound() {
        Client client = new Client(7);
        // No binder is registered for this action, so the connection gets no service; the client
        // reports 16 and unbinds once.
        client.action = "test.UNSERVED";
        connect(client);

        assertEquals(List.of("failed 16"), events);
        assertFalse(client.isConnecting());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void fallbackIsTriedOnceAfterAFailure() {
        Client client = new Client(7);
        client.action = "test.UNSERVED";
        client.fallbackAction = "test.FALLBACK";
        // The fallback string is bound as an action in the app's own package, which becomes the
        // remote package after connecting.
        bind("test.FALLBACK", app.getPackageName(), broker);
        connect(client);
        assertTrue(client.isConnected());
        assertEquals(app.getPackageName(), client.getRemotePackageName());

        shadowOf(app).declareActionUnbindable(ACTION);
        // With both the start action and the fallback refused, only one failure is reported.
        shadowOf(app).declareActionUnbindable("test.REFUSED");
        Client refused = new Client(7);
        refused.fallbackAction = "test.REFUSED";
        connect(refused);
        assertEquals(List.of("connected", "failed 16"), events);
        assertFalse(refused.isConnecting());
    }

    @Test
    public void brokerFailureReachesTheFailedListener() {
        // No service is registered under 99, so the broker answers API_UNAVAILABLE and that code
        // reaches the failed listener.
        connect(new Client(99));
        Client noInterface = new Client(7);
        noInterface.nullInterface = true;
        // The broker succeeds but createServiceInterface gives null, which is reported as 8 and
        // leaves the client unconnected.
        connect(noInterface);

        assertEquals(List.of("failed " + BrokerServiceStub.API_UNAVAILABLE, "failed 8"), events);
        assertFalse(noInterface.isConnected());
    }

    @Test
    public void lostServiceSuspendsTheClient() {
        Client client = connect(new Client(7));
        // Losing the bound service suspends the client with cause 1, after which getService throws
        // DeadObjectException.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(new ComponentName(GMS, "Broker"));
        idle();
        assertEquals(List.of("connected", "suspended 1"), events);
        assertThrows(DeadObjectException.class, client::getService);

        // Every transaction on this binder throws DeadObjectException, so the broker call fails
        // and the client suspends with cause 3 instead of reporting a failure.
        bind("test.DEAD", GMS, new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                throw new DeadObjectException();
            }
        });
        Client dead = new Client(7);
        dead.action = "test.DEAD";
        connect(dead);
        assertEquals(List.of("connected", "suspended 1", "suspended 3"), events);
    }

    @Test
    public void disconnectDropsWhatWasPending() {
        Client client = new Client(7);
        client.connectWhenAvailable();
        // Runs only the first posted step, which leaves one task pending on the client.
        shadowOf(Looper.getMainLooper()).runOneTask();
        assertEquals(1, client.getPendingTasks().size());
        // notifyDisconnected drops the pending task without delivering it: no callback follows,
        // the list empties and the connection is unbound once, yet the client can connect again
        // afterwards.
        client.notifyDisconnected(1);
        client.setConnectionToken("token");
        idle();

        assertEquals(List.of(), events);
        assertTrue(client.getPendingTasks().isEmpty());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        connect(client);
        assertTrue(client.isConnected());
    }

    @Test
    public void guardsBeforeConnecting() {
        Client client = new Client(7);
        assertThrows(IllegalStateException.class, client::getService);
        assertThrows(RuntimeException.class, client::getRemotePackageName);
        // getRemoteService before connecting sends nothing to the broker and fires no callback.
        client.getRemoteService(null, Collections.emptySet());
        idle();
        assertEquals(List.of(), events);
        assertNull(broker.request);
    }

    @Test
    public void requestCarriesWhatTheClientGives() {
        Client client = new Client(7);
        client.extras.putString("key", "value");
        client.scopes = Set.of(new Scope("scope"));
        client.features = new Feature[] {new Feature("api", 2)};
        // Without an attribution source, the request's tag comes from setPackageName.
        client.setPackageName("tag from package");
        connect(client);
        ServiceRequest request = broker.request;
        assertEquals(app.getPackageName(), request.callingPackage);
        assertEquals("value", request.extraArgs.getString("key"));
        assertEquals("scope", request.scopes[0].getScopeUri());
        assertEquals("api", request.apiFeatures[0].getName());
        assertEquals("tag from package", request.attributionTag);
        // Neither account flag is set, so the request carries no account.
        assertNull(request.account);

        // An attribution source's tag takes the place of the package tag, and scopes passed to
        // getRemoteService replace the default ones.
        client.setAttributionSource(() -> new AttributionSource.Builder(1).setAttributionTag("tag from source").build());
        client.getRemoteService(null, Set.of(new Scope("given")));
        assertEquals("tag from source", broker.request.attributionTag);
        assertEquals("given", broker.request.scopes[0].getScopeUri());
    }

    @Test
    public void accountComesFromTheClientOrItsAccessor() throws Exception {
        Account account = new Account("user", "type");
        AccountAccessorBase accessor = new AccountAccessorBase() {
            @Override
            public Account getAccount() {
                return account;
            }
        };
        // AccountAccessorProxy hands back the account its accessor gives.
        assertEquals(account, new AccountAccessorProxy(accessor).getAccount());

        Client client = connect(new Client(7));
        client.binderAccount = true;
        client.getRemoteService(accessor, null);
        // With the binder account, the request names a fixed default account and carries the
        // accessor itself; the broker gets the real account by calling through it.
        assertEquals(new Account("<<default account>>", "com.google"), broker.request.account);
        assertSame(accessor, broker.request.accountAccessorBinder);
        assertEquals(account, broker.account);

        client.binderAccount = false;
        client.clientAccount = true;
        client.account = account;
        client.getRemoteService(accessor, null);
        assertEquals(account, broker.request.account);
        // With the client account, the request carries that account and no accessor binder.
        assertNull(broker.request.accountAccessorBinder);
    }

    @Test
    public void compatModeKeepsTheConnectionInfo() {
        rootConfig.putString("config", "root");
        Client client = new Client(7);
        client.compat = true;
        // Compat mode makes the request ask for connection info, so the broker returns rootConfig
        // and the feature registered for id 7.
        connect(client);

        assertTrue(client.isConnected());
        assertTrue(client.hasConnectionInfo());
        assertEquals("root", client.getConnectionInfo().getRootConfig().getString("config"));
        assertEquals("feature", client.getFeatures()[0].getName());
        // After connecting, the RootConfigRegistry singleton holds the same root config.
        assertEquals("root", RootConfigRegistry.getInstance().getRootConfig().getString("config"));
    }
}
