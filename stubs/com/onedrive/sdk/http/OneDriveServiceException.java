/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. A call the storage refused; ItemStore failures map to OneDrive's error codes here.
 */
package com.onedrive.sdk.http;

import com.onedrive.sdk.core.ClientException;
import com.onedrive.sdk.core.OneDriveErrorCodes;
import com.selnenia.standin.store.ItemStore.StoreException;

public class OneDriveServiceException extends ClientException {
    public OneDriveServiceException(String message, OneDriveErrorCodes code) {
        super(message, null, code);
    }

    public static ClientException of(java.io.IOException e) {
        if (!(e instanceof StoreException)) {
            return new ClientException(e.getMessage(), e, OneDriveErrorCodes.GeneralException);
        }
        switch (((StoreException) e).kind) {
            case NOT_FOUND:
                return new OneDriveServiceException(e.getMessage(), OneDriveErrorCodes.ItemNotFound);
            case CONFLICT:
                return new OneDriveServiceException(e.getMessage(), OneDriveErrorCodes.NameAlreadyExists);
            case QUOTA:
                return new OneDriveServiceException(e.getMessage(), OneDriveErrorCodes.QuotaLimitReached);
            default:
                return new OneDriveServiceException(e.getMessage(), OneDriveErrorCodes.InvalidRequest);
        }
    }
}
