/*
 * Declares the binder interface through which a caller obtains the account that a service request
 * is made for.
 */
package app.service;

import android.accounts.Account;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Hands out the account that a service request is made for.
 */
public interface AccountAccessor extends IInterface {
    Account getAccount() throws RemoteException;
}
