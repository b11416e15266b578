package com.selnenia.ddgmobilesdk;

/**
 * Callback interface for open file operations.
 */
public interface OpenFileCallback {
    /**
     * Called to indicate the status/response of open file operation.
     *
     * @param response response object with error code
     */
    void onFileSave(Response response);

    /**
     * Callback to notify that the view is going to appear.
     */
    void viewWillAppear();

    /**
     * Callback to handle link clicks.
     *
     * @param link Link to launch
     */
    void handleUrl(final String link);

    /**
     * Called when an error occurs while opening file.
     *
     * @param response response object with error code
     */
    void onError(Response response);
}
