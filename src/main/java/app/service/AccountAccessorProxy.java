/*
 * Client-side binder proxy that reads an Account from a remote account accessor: one transaction
 * with code 2 carrying the interface token, then it unparcels the Account from the reply.
 */
package app.service;

import android.accounts.Account;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class AccountAccessorProxy extends AccountAccessorBase.AidlProxyBase implements AccountAccessor {
    AccountAccessorProxy(IBinder iBinder) {
        super(iBinder, AccountAccessorBase.DESCRIPTOR);
    }

    @Override
    public final Account getAccount() throws RemoteException {
        Parcel reply = transactAndReadException(2, obtainAndWriteInterfaceToken());
        Account account = AccountAccessorBase.ParcelUtils.readParcelable(reply, Account.CREATOR);
        reply.recycle();
        return account;
    }
}
