// Stand-in for the broker service that another app serves: a Binder that answers the request that
// ServiceBrokerProxy sends with the service binder registered for the request's service id.
package broker;

import android.accounts.Account;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import app.service.AccountAccessorBase;
import app.service.AccountInfo;
import app.service.BrokerCallbacks;
import app.service.ResolvedConnectionInfo;
import app.service.ServiceBrokerProxy;
import app.service.ServiceRequest;

import com.google.android.gms.common.Feature;

import java.util.HashMap;
import java.util.Map;

public class BrokerServiceStub extends Binder {
    /** The code answered for a service id that nothing is registered under. */
    public static final int API_UNAVAILABLE = 16;
    private final Map<Integer, IBinder> services = new HashMap<>();
    private final Map<Integer, Feature[]> features = new HashMap<>();
    private final Bundle rootConfig;
    /** The last request read, and its account: the request's own, or the one its accessor gave. */
    public ServiceRequest request;
    public Account account;

    public BrokerServiceStub(Bundle rootConfig) {
        this.rootConfig = rootConfig;
    }

    public void register(int serviceId, IBinder service, Feature... serviceFeatures) {
        services.put(serviceId, service);
        features.put(serviceId, serviceFeatures);
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code != ServiceBrokerProxy.GET_SERVICE) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(ServiceBrokerProxy.DESCRIPTOR);
        IBinder callbacks = data.readStrongBinder();
        request = AccountAccessorBase.ParcelUtils.readParcelable(data, ServiceRequest.CREATOR);
        account = request.accountAccessorBinder == null ? request.account
                : AccountAccessorBase.asInterface(request.accountAccessorBinder).getAccount();
        IBinder service = services.get(request.serviceId);
        Parcel answer = Parcel.obtain();
        answer.writeInterfaceToken(BrokerCallbacks.DESCRIPTOR);
        answer.writeInt(service == null ? API_UNAVAILABLE : 0);
        answer.writeStrongBinder(service);
        ResolvedConnectionInfo info = request.requestsConnectionInfo
                ? new ResolvedConnectionInfo(new AccountInfo(rootConfig), features.get(request.serviceId)) : null;
        AccountAccessorBase.ParcelUtils.writeParcelable(answer, info);
        Parcel answerReply = Parcel.obtain();
        try {
            callbacks.transact(info != null ? BrokerCallbacks.ON_RESULT_WITH_INFO : BrokerCallbacks.ON_RESULT, answer, answerReply, 0);
            answerReply.readException();
        } finally {
            answer.recycle();
            answerReply.recycle();
        }
        reply.writeNoException();
        return true;
    }
}
