/*
 * Base client that binds to a remote service broker, asks it for a service interface and reports
 * progress to callbacks. connect moves the state to 2, which binds through the
 * ConnectionSupervisor with a BrokerServiceConnection, and the bind outcome comes back as handler
 * messages. With the default progress callbacks, success leads to getRemoteService, and the
 * broker's reply is posted as message 1. stateLock guards the connection state and service,
 * brokerLock guards the broker, and pendingTasks is guarded by its own monitor. Each posted
 * message carries a generation number, which disconnect and rebinding increment, so messages from
 * an older attempt carry an older number.
 */
package app.service;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.AttributionSource;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class ServiceClient {
    public static final String[] coreServiceModules = {"service_esmobile", "service_googleme"};
    /**
     * The current bind target, replaced on each move to state 2 or 3 and read again when
     * unbinding, so the unbind uses the same action, package and lookup flag as the bind did.
     */
    ServiceConnectionSpec serviceInfo;
    private static final Feature[] emptyFeatures = new Feature[0];
    protected ConnectionProgressCallbacks connectionProgress;
    private final Context context;
    private final Looper looper;
    private final ConnectionSupervisor connectionManager;
    private final GoogleApiAvailabilityLight availability;

    private volatile String connectionToken = null;

    private final Object stateLock = new Object();
    private final Object brokerLock = new Object();
    /**
     * Guarded by the list's own monitor; disconnect unregisters every task and then empties the
     * list.
     */
    private final ArrayList pendingTasks = new ArrayList();
    /**
     * Starts at 1, and every read and write of it happens under stateLock.
     */
    private int connectionState = 1;
    private IInterface service;
    private ConnectionResult connectionResult = null;
    /**
     * Set when the fallback path is taken in state 3; while it is true, isFallbackClassPresent
     * returns false, so ConnectResultTask does not route another failure to fallback.
     */
    private boolean fallbackActive = false;
    private BrokerServiceConnection brokerConnection;
    private volatile ResolvedConnectionInfo connectionInfo = null;
    /**
     * Bumped by disconnect and by a rebind over a live connection, and passed as arg1 of the
     * handler messages.
     */
    protected AtomicInteger generation = new AtomicInteger(0);
    final Handler handler;
    private final int clientType;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private final String clientClassName;
    /**
     * BrokerServiceConnection calls this while holding brokerLock, the same lock getRemoteService
     * holds while it uses the broker.
     */
    final void setServiceBroker(ServiceBrokerInterface broker) {
        serviceBroker = broker;
    }
    private ServiceBrokerInterface serviceBroker;
    /**
     * With this default of false, ConnectResultTask always reports failures instead of falling
     * back unless a subclass overrides it.
     */
    protected boolean canFallback() {
        return false;
    }
    protected String getFallbackPackage() {
        return null;
    }
    final boolean isFallbackActive() {
        return fallbackActive;
    }
    protected Bundle getRequestExtras() {
        return new Bundle();
    }
    private long connectStartTime;
    private long lastResultTime;
    private long lastFailureTime;
    private int lastErrorCode;

    private volatile String packageName;
    private int errorCode;

    /**
     * Read only on API 31 and above, where it can supply the attribution tag for getRemoteService.
     */
    private volatile Attribution.AttributionSourceRef attributionSource;
    public void setAttributionSource(Attribution.AttributionSourceRef sourceHolder) {
        this.attributionSource = sourceHolder;
    }

    final ConnectionCallbacks getConnectionCallbacks() {
        return connectionCallbacks;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult connectionResult);
    }

    public interface ConnectionProgressCallbacks {
        void onConnectionResult(ConnectionResult connectionResult);
    }

    public interface SimpleCallback {
        void execute();
    }

    public String getConnectionToken() {
        return connectionToken;
    }

    /**
     * Storing a new token forces a full disconnect, so a later connect starts from state 1.
     */
    public void setConnectionToken(String token) {
        connectionToken = token;
        disconnect();
    }

    /**
     * Uses the shared supervisor and availability singletons; this path requires non-null
     * callbacks and listener, while the full constructor stores them without a check.
     */
    protected ServiceClient(Context context, Looper looper, int clientType, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener, String clientClassName) {
        this(context, looper, ConnectionSupervisor.getInstance(context), GoogleApiAvailabilityLight.getInstance(), clientType, Preconditions.checkNotNull(connectionCallbacks), Preconditions.checkNotNull(connectionFailedListener), clientClassName);
    }

    public boolean isConnected() {
        synchronized (stateLock) {
            return connectionState == 4;
        }
    }

    public boolean isConnecting() {
        synchronized (stateLock) {
            int state = connectionState;
            // States 2 and 3 both count as connecting; state 3 is the fallback bind.
            return state == 2 || state == 3;
        }
    }

    /**
     * Called only when setState enters state 4.
     */
    protected void onConnected(IInterface iInterface) {
        connectStartTime = System.currentTimeMillis();
    }

    // State 1 is disconnected, 2 and 3 are connecting, 4 is connected with a service.
    private final void setState(int state, IInterface iInterface) {
        // State 4 requires a non-null service and every other state requires null, so resetState,
        // which always passes null, cannot enter state 4.
        Preconditions.checkArgument((state == 4) == (iInterface != null));
        synchronized (stateLock) {
            connectionState = state;
            service = iInterface;
            Bundle bundle = null;
            // Unbinds with the same spec, flags and class name used for the bind, then drops the
            // connection so a second move to state 1 does nothing.
            if (state == 1) {
                BrokerServiceConnection connection = brokerConnection;
                if (connection != null) {
                    ConnectionSupervisor supervisor = connectionManager;
                    String action = serviceInfo.getAction();
                    Preconditions.checkNotNull(action);
                    supervisor.unbindService(action, serviceInfo.getPackageName(), 4225, connection, getCallingClassName(), serviceInfo.useDynamicLookup());
                    brokerConnection = null;
                }
            } else if (state == 2 || state == 3) {
                // An old connection still present means connect ran without disconnect: it is
                // unbound and the generation bumped, so its later callbacks carry a stale number.
                BrokerServiceConnection connection = brokerConnection;
                if (connection != null) {
                    ServiceConnectionSpec current = serviceInfo;
                    if (current != null) {
                        String currentAction = current.getAction();
                        String currentPackage = current.getPackageName();
                        Log.e("GmsClient", "Calling connect() while still connected, missing disconnect() for " + currentAction + " on " + currentPackage);
                        ConnectionSupervisor supervisor = connectionManager;
                        String action = serviceInfo.getAction();
                        Preconditions.checkNotNull(action);
                        supervisor.unbindService(action, serviceInfo.getPackageName(), 4225, connection, getCallingClassName(), serviceInfo.useDynamicLookup());
                        generation.incrementAndGet();
                    }
                }
                // Created after any increment, so the new connection captures the current
                // generation number.
                BrokerServiceConnection newConnection = brokerConnection = new BrokerServiceConnection(this, generation.get());
                ServiceConnectionSpec spec;
                // connectionState already equals state here. State 3 builds the spec from this app's
                // package and the fallback package, with dynamic lookup off.
                if (connectionState == 3 && getFallbackPackage() != null) {
                    // Set on binding, since a refused bind reaches postFailure in state 1.
                    fallbackActive = true;
                    spec = new ServiceConnectionSpec(getContext().getPackageName(), getFallbackPackage(), true, 4225, false);
                } else {
                    spec = new ServiceConnectionSpec(getServicePackageName(), getStartServiceAction(), false, 4225, supportsDynamicLookup());
                }
                serviceInfo = spec;
                // The default spec uses dynamic lookup only when the minimum version is at least
                // 211700000, which is above 17895000, so this throws only when a subclass
                // overrides supportsDynamicLookup.
                if (spec.useDynamicLookup() && getMinApkVersion() < 17895000) {
                    throw new IllegalStateException("Internal Error, the minimum apk version of this BaseGmsClient is too low to support dynamic lookup. Start service action: "
                            .concat(String.valueOf(serviceInfo.getAction())));
                }
                ConnectionSupervisor supervisor = connectionManager;
                String action = serviceInfo.getAction();
                Preconditions.checkNotNull(action);
                String servicePackage = serviceInfo.getPackageName();
                String callingClassName = getCallingClassName();
                boolean dynamicLookup = serviceInfo.useDynamicLookup();
                // The default executor is null; subclasses may supply one to the supervisor.
                Executor executor = getExecutor();
                ConnectionResult result = supervisor.bindService(new BindingConfig(action, servicePackage, 4225, dynamicLookup), newConnection, callingClassName, executor);
                if (!result.isSuccess()) {
                    String failedAction = serviceInfo.getAction();
                    String failedPackage = serviceInfo.getPackageName();
                    Log.w("GmsClient", "unable to connect to service: " + failedAction + " on " + failedPackage);
                    // An error code of -1 becomes 16 and any other code passes through unchanged;
                    // a resolution, if present, travels in the bundle under "pendingIntent".
                    int code = result.getErrorCode() == -1 ? 16 : result.getErrorCode();
                    if (result.getResolution() != null) {
                        bundle = new Bundle();
                        bundle.putParcelable("pendingIntent", result.getResolution());
                    }
                    // Not reported directly: a ConnectResultTask is posted with the current
                    // generation and handles the failure later on the handler.
                    sendErrorResult(code, bundle, generation.get());
                }
            } else if (state == 4) {
                Preconditions.checkNotNull(iInterface);
                // onConnected runs while stateLock is held.
                onConnected(iInterface);
            }
        }
    }

    /**
     * The handler is bound to the given looper, so every posted message in this class is handled
     * on that looper's thread.
     */
    protected ServiceClient(Context context, Looper looper, ConnectionSupervisor supervisor, GoogleApiAvailabilityLight availability, int clientType, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener, String clientClassName) {
        this.context = Preconditions.checkNotNull(context, "Context must not be null");
        this.looper = Preconditions.checkNotNull(looper, "Looper must not be null");
        this.connectionManager = Preconditions.checkNotNull(supervisor, "Supervisor must not be null");
        this.availability = Preconditions.checkNotNull(availability, "API availability must not be null");
        this.handler = new ClientHandler(this, looper);
        this.clientType = clientType;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
        this.clientClassName = clientClassName;
    }

    protected abstract String getStartServiceAction();

    protected abstract IInterface createServiceInterface(IBinder iBinder);

    public abstract int getMinApkVersion();

    protected abstract String getServiceClassName();

    /**
     * Chooses message 5 when the client is in state 3, the fallback bind, and message 4 otherwise;
     * arg2 is 16 whatever status was passed in.
     */
    final void postFailure(int i) {
        int state;
        synchronized (stateLock) {
            state = connectionState;
        }
        int what;
        if (state == 3) {
            fallbackActive = true;
            what = 5;
        } else {
            what = 4;
        }
        handler.sendMessage(handler.obtainMessage(what, generation.get(), 16));
    }

    /**
     * The generation is bumped first, so anything posted before this carries an older number.
     * After that, pending tasks are dropped, the broker is cleared under its lock, and setState(1)
     * unbinds.
     */
    public void disconnect() {
        generation.incrementAndGet();
        ArrayList tasks = pendingTasks;
        synchronized (tasks) {
            int size = tasks.size();
            for (int i = 0; i < size; i++) {
                ((TaskBase) tasks.get(i)).unregister();
            }
            tasks.clear();
        }
        synchronized (brokerLock) {
            serviceBroker = null;
        }
        setState(1, null);
    }

    public final Context getContext() {
        return context;
    }

    public final IInterface getService() {
        try {
            IInterface current;
            synchronized (stateLock) {
                // State 5 throws DeadObjectException, a checked exception that the signature does
                // not declare, and any other state except 4 fails in checkConnected.
                if (connectionState == 5) {
                    throw new DeadObjectException();
                }
                checkConnected();
                current = this.service;
                Preconditions.checkNotNull(current, "Client is connected but service is null");
            }
            return current;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of type erasure the cast is unchecked, and the RuntimeException return type lets
        // callers write throw sneakyThrow(...) so the compiler sees the path end.
        throw (T) thrown;
    }

    protected String getServicePackageName() {
        return "com.google.android.gms";
    }

    public Bundle getServiceExtras() {
        return null;
    }

    protected Executor getExecutor() {
        return null;
    }

    protected final void checkConnected() {
        if (!isConnected()) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }

    public boolean hasConnectionInfo() {
        return connectionInfo != null;
    }

    public Feature[] getAvailableFeatures() {
        return emptyFeatures;
    }

    public AccountInfo getConnectionInfo() {
        ResolvedConnectionInfo info = this.connectionInfo;
        if (info == null) {
            return null;
        }
        return info.accountInfo;
    }

    public void getRemoteService(AccountAccessor accountAccessor, Set scopes) {
        Bundle extras = getRequestExtras();
        String attributionTag;
        // Below API 31 the tag is always packageName. On later versions the source's attribution
        // tag is used only when the holder, the source and the tag are all non-null; otherwise it
        // falls back to packageName.
        if (Build.VERSION.SDK_INT < 31) {
            attributionTag = packageName;
        } else if (attributionSource == null) {
            attributionTag = packageName;
        } else {
            AttributionSource source = attributionSource.getAttributionSource();
            attributionTag = source == null ? packageName : source.getAttributionTag() == null ? packageName : source.getAttributionTag();
        }
        int type = clientType;
        int version = GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
        Scope[] emptyScopes = ServiceRequest.EMPTY_SCOPES;
        Bundle requestBundle = new Bundle();
        Feature[] defaultFeatures = ServiceRequest.DEFAULT_FEATURES;
        // The request starts with the empty scope list and default features; the fields set after
        // it override those values.
        ServiceRequest request = new ServiceRequest(6, type, version, null, null, emptyScopes, requestBundle, null, defaultFeatures, defaultFeatures, true, 0, false, attributionTag);
        request.callingPackage = context.getPackageName();
        request.extraArgs = extras;
        if (scopes != null) {
            // With the default scopes, an empty set, this becomes an empty array.
            request.scopes = (Scope[]) scopes.toArray(new Scope[0]);
        }
        // Binder-account mode always sends an account, using a placeholder when getAccount returns
        // null. Client-account mode sends whatever getAccount returns, which can be null.
        if (usesBinderAccount()) {
            Account account = getAccount();
            request.account = account == null ? new Account("<<default account>>", "com.google") : account;
            if (accountAccessor != null) {
                request.accountAccessorBinder = accountAccessor.asBinder();
            }
        } else if (usesClientAccount()) {
            request.account = getAccount();
        }
        // Replaces the DEFAULT_FEATURES passed to the constructor with an empty array.
        request.defaultFeatures = emptyFeatures;
        request.apiFeatures = getAvailableFeatures();
        if (usesCompatMode()) {
            request.requestsConnectionInfo = true;
        }
        Exception failure;
        try {
            // The broker is read and called under brokerLock, so BrokerServiceConnection cannot
            // replace it halfway through the call. The call is tagged with the generation current
            // at that moment.
            synchronized (brokerLock) {
                ServiceBrokerInterface broker = serviceBroker;
                if (broker != null) {
                    int gen = generation.get();
                    broker.getService(new BrokerCallbacks(this, gen), request);
                } else {
                    // With no broker, no result is posted at all, and the caller's progress just
                    // stops here.
                    Log.w("GmsClient", "mServiceBroker is null, client disconnected");
                }
                return;
            }
        } catch (DeadObjectException e) {
            Log.w("GmsClient", "IGmsServiceBroker.getService failed", e);
            // A dead broker is reported as a disconnect with cause 3 instead of as a failed
            // request.
            notifyDisconnected(3);
            return;
        } catch (SecurityException e) {
            throw e;
        } catch (RemoteException e) {
            failure = e;
        } catch (RuntimeException e) {
            failure = e;
        }
        Log.w("GmsClient", "IGmsServiceBroker.getService failed", failure);
        // Only RemoteException and other RuntimeExceptions reach this point; they are posted as
        // message 1 with status 8 and no binder.
        onServiceResult(8, null, null, generation.get());
    }

    public void runCallback(SimpleCallback simpleCallback) {
        simpleCallback.execute();
    }

    public void notifyDisconnected(int cause) {
        int gen = generation.get();
        // Posts message 6 with the current generation as arg1 and the cause as arg2;
        // BrokerServiceConnection posts the same message with cause 1.
        handler.sendMessage(handler.obtainMessage(6, gen, cause));
    }

    /**
     * The callbacks are stored before binding, because the bind result later reaches them through
     * ConnectResultTask.
     */
    public void connect(ConnectionProgressCallbacks connectionProgressCallbacks) {
        Preconditions.checkNotNull(connectionProgressCallbacks, "Connection progress callbacks cannot be null.");
        connectionProgress = connectionProgressCallbacks;
        setState(2, null);
    }

    protected void notifyProgressFailed(ConnectionProgressCallbacks connectionProgressCallbacks, int status, PendingIntent pendingIntent) {
        Preconditions.checkNotNull(connectionProgressCallbacks, "Connection progress callbacks cannot be null.");
        connectionProgress = connectionProgressCallbacks;
        int gen = generation.get();
        // Posts message 3 with the status as arg2 and the intent as the message object;
        // connectWhenAvailable passes null for the intent.
        handler.sendMessage(handler.obtainMessage(3, gen, status, pendingIntent));
    }

    public Account getAccount() {
        return null;
    }

    public int getClientType() {
        return clientType;
    }

    public String getRemotePackageName() {
        // Returns a value only in state 4 with a spec present; in any other case it throws.
        if (isConnected()) {
            ServiceConnectionSpec spec = serviceInfo;
            if (spec != null) {
                return spec.getPackageName();
            }
        }
        throw new RuntimeException("Failed to connect when checking package");
    }

    public void setPackageName(String name) {
        packageName = name;
    }

    final Object getBrokerLock() {
        return brokerLock;
    }

    final ArrayList getPendingTasks() {
        return pendingTasks;
    }

    protected final String getCallingClassName() {
        String name = clientClassName;
        // clientClassName is final, so the bind and the matching unbind always pass the same name.
        return name == null ? context.getClass().getName() : name;
    }

    protected Set getDefaultScopes() {
        return Collections.emptySet();
    }

    /**
     * Message 1 is tagged with the caller's generation, not the current one.
     */
    protected void onServiceResult(int statusCode, IBinder iBinder, Bundle bundle, int callGeneration) {
        PostInitTask task = new PostInitTask(this, statusCode, iBinder, bundle);
        // arg2 is -1, and the task holds the status, binder and bundle.
        handler.sendMessage(handler.obtainMessage(1, callGeneration, -1, task));
    }

    protected void recordFailure(int i) {
        this.lastErrorCode = i;
        lastResultTime = System.currentTimeMillis();
    }

    protected boolean supportsDynamicLookup() {
        // For example, a minimum version of 211700000 enables dynamic lookup and 211699999 does
        // not.
        return getMinApkVersion() >= 211700000;
    }

    /**
     * Message 7 is tagged with the caller's generation.
     */
    protected final void sendErrorResult(int statusCode, Bundle bundle, int callGeneration) {
        ConnectResultTask task = new ConnectResultTask(this, statusCode, bundle);
        // A status of 0 makes the task report success; any other status goes to
        // ConnectResultTask.onFailure.
        handler.sendMessage(handler.obtainMessage(7, callGeneration, -1, task));
    }

    protected void recordConnectionResult(ConnectionResult connectionResult) {
        errorCode = connectionResult.getErrorCode();
        lastFailureTime = System.currentTimeMillis();
    }

    final OnConnectionFailedListener getConnectionFailedListener() {
        return connectionFailedListener;
    }

    /**
     * The check and the state change happen under one hold of stateLock; setState's own lock on
     * the same monitor is re-entrant, so they nest.
     */
    final boolean compareAndSetState(int expected, int next, IInterface iInterface) {
        synchronized (stateLock) {
            if (connectionState != expected) {
                return false;
            }
            setState(next, iInterface);
            return true;
        }
    }

    public boolean usesBinderAccount() {
        return false;
    }

    public boolean usesClientAccount() {
        return false;
    }

    public boolean usesCompatMode() {
        return false;
    }

    public boolean supportsBroker() {
        return true;
    }

    final boolean isFallbackClassPresent() {
        // True only when no fallback has been taken yet, both the service class name and the
        // fallback package are non-empty, and the class can be loaded.
        boolean active = fallbackActive;
        boolean present = false;
        if (!active && !TextUtils.isEmpty(getServiceClassName()) && !TextUtils.isEmpty(getFallbackPackage())) {
            try {
                Class.forName(getServiceClassName());
                present = true;
            } catch (ClassNotFoundException e) {
                // class is not available
            }
        }
        return present;
    }

    final void resetState(int i, IInterface iInterface) {
        // Always passes a null service, so this works for any state except 4.
        setState(i, null);
    }

    final void setConnectionInfo(ResolvedConnectionInfo resolvedConnectionInfo) {
        this.connectionInfo = resolvedConnectionInfo;
        // In compat mode the argument must be non-null, because its account info's root config is
        // pushed into the RootConfigRegistry singleton, or null when there is no account info.
        if (usesCompatMode()) {
            AccountInfo accountInfo = resolvedConnectionInfo.accountInfo;
            RootConfigRegistry.getInstance().update(accountInfo == null ? null : accountInfo.getRootConfig());
        }
    }

    final void setConnectionResult(ConnectionResult result) {
        connectionResult = result;
    }

    public void connectWhenAvailable() {
        // A non-zero availability status moves to state 1, which unbinds any existing connection,
        // and reports that status as message 3 instead of connecting.
        int status = availability.isGooglePlayServicesAvailable(context, getMinApkVersion());
        if (status != 0) {
            setState(1, null);
            notifyProgressFailed(new DefaultProgressCallback(), status, null);
            return;
        }
        connect(new DefaultProgressCallback());
    }

    final ConnectionResult getConnectionResult() {
        return connectionResult;
    }

    public final Feature[] getFeatures() {
        ResolvedConnectionInfo info = this.connectionInfo;
        // Null until setConnectionInfo has been called.
        if (info == null) {
            return null;
        }
        return info.features;
    }

    /**
     * The progress callbacks used by connectWhenAvailable: success goes on to request the service,
     * and failure goes to the failure listener.
     */
    public class DefaultProgressCallback implements ConnectionProgressCallbacks {
        public DefaultProgressCallback() {
        }

        @Override
        public final void onConnectionResult(ConnectionResult connectionResult) {
            if (connectionResult.isSuccess()) {
                // Asks the broker with no account accessor and the default scopes.
                getRemoteService(null, getDefaultScopes());
                return;
            }
            if (getConnectionFailedListener() != null) {
                getConnectionFailedListener().onConnectionFailed(connectionResult);
            }
        }
    }

}
