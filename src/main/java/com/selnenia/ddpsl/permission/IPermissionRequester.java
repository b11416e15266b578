package com.selnenia.ddpsl.permission;

import android.content.Context;

/**
 * Implemented by whoever asks for a permission. PermissionHelper casts getContext() to Activity,
 * so an Activity must be returned.
 */
public interface IPermissionRequester {

    /**
     * When permission is request, PermissionHelper invoke this method on interested entity.
     * This function is always expected to return non null activity (context).
     * @return
     */
    Context getContext();

    /**
     * Once Permission is resolved, original entity call this method to notify the outcome.
     * @param permission Name of permission on response received.
     * @param result Actual result. It can be any one of following.
     *               PermissionHelper.RESPONSE_NO_PERMISSION_NEEDED
     *               PermissionHelper.RESPONSE_PERMISSION_GRANTED
     *               PermissionHelper.RESPONSE_PERMISSION_DECLINED
     *               PermissionHelper.RESPONSE_PERMISSION_DENIED_PERMANENTLY
     */
    void onPermissionResult(String permission, String result);
}
