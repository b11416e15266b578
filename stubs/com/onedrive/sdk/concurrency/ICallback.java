/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. A call's result.
 */
package com.onedrive.sdk.concurrency;

import com.onedrive.sdk.core.ClientException;

public interface ICallback<Result> {
    void success(Result result);

    void failure(ClientException ex);
}
