package com.selnenia.ddgmobilesdk;

/**
 * A Callback interface that can be set to be executed when an SDK async workflow completes.
 */
public interface SdkCallback
{
    /**
     * The onCompletion should be implemented to do any action that the calling UI code will require
     *  upon completion of whatever async workflow was in progress.
     * @param sdkResponse - a Response instance with success status and any error code/error message needed
     *  upon failure.
     */
    public void onCompletion(Response sdkResponse);
}
