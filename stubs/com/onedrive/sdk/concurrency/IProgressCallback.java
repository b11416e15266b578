/*
 * Stand-in: part of a small working replacement of the OneDrive SDK for Android (not served by
 * any registry here), with only the members this project calls. A long call's result, with progress.
 */
package com.onedrive.sdk.concurrency;

public interface IProgressCallback<Result> extends ICallback<Result> {
    void progress(long current, long max);
}
