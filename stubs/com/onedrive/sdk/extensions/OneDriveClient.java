/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. The client works on the account's ItemStore (service "onedrive", account "personal" or "business" after the authenticator) instead of OneDrive's servers.
 */
package com.onedrive.sdk.extensions;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.onedrive.sdk.authentication.ADALAuthenticator;
import com.onedrive.sdk.authentication.IAuthenticator;
import com.onedrive.sdk.concurrency.ICallback;
import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.IClientConfig;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.selnenia.standin.store.ItemStore;

public class OneDriveClient implements IOneDriveClient {
    public static final String ROOT_ID = "0ROOT!1";

    private final IClientConfig mConfig;
    final ItemStore mStore;

    OneDriveClient(IClientConfig config) {
        mConfig = config;
        mStore = ItemStore.open("onedrive",
                config.getAuthenticator() instanceof ADALAuthenticator ? "business" : "personal", ROOT_ID);
    }

    @Override
    public DriveRequestBuilder getDrive() {
        return new DriveRequestBuilder(this);
    }

    @Override
    public IAuthenticator getAuthenticator() {
        return mConfig.getAuthenticator();
    }

    public static class Builder {
        private IClientConfig mConfig;

        public Builder fromConfig(IClientConfig config) {
            mConfig = config;
            return this;
        }

        /** Signs in through the sign-in stand-in and hands the client to the callback on the main thread. */
        public void loginAndBuildClient(Activity activity, final ICallback<IOneDriveClient> callback) {
            final IClientConfig config = mConfig;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (config.getAuthenticator().login() == null) {
                    callback.failure(new ClientException("sign-in failed", null,
                            OneDriveErrorCodes.Unauthenticated));
                } else {
                    callback.success(new OneDriveClient(config));
                }
            });
        }
    }
}
