package com.velnetia.meshcanvas.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the device's account service where Robolectric's has a gap: getAuthTokenByFeatures
 * (Util.accessPicasaCore) fails there. As on a device, the account of the type is asked for its
 * token (the accounts and tokens of Robolectric's AccountManager, none unless a test adds one);
 * with no such account the user leaves the add-account screen, so the request ends cancelled.
 * Registered for every run and test in src/test/resources/robolectric.properties.
 */
@Implements(AccountManager.class)
public class ShadowDeviceAccountManager extends ShadowAccountManager {

    @Implementation
    protected AccountManagerFuture<Bundle> getAuthTokenByFeatures(String accountType, String authTokenType, String[] features, Activity activity,
            Bundle addAccountOptions, Bundle getAuthTokenOptions, AccountManagerCallback<Bundle> callback, Handler handler) {
        Account[] accounts = getAccountsByType(accountType);
        if (accounts.length > 0) return getAuthToken(accounts[0], authTokenType, getAuthTokenOptions, activity, callback, handler);
        AccountManagerFuture<Bundle> cancelled = new AccountManagerFuture<Bundle>() {
            public boolean cancel(boolean mayInterruptIfRunning) {
                return false;
            }

            public boolean isCancelled() {
                return true;
            }

            public boolean isDone() {
                return true;
            }

            public Bundle getResult() throws OperationCanceledException {
                throw new OperationCanceledException("no " + accountType + " account was added");
            }

            public Bundle getResult(long timeout, TimeUnit unit) throws OperationCanceledException {
                return getResult();
            }
        };
        if (callback != null) new Handler(handler != null ? handler.getLooper() : Looper.getMainLooper()).post(() -> callback.run(cancelled));
        return cancelled;
    }
}
