package com.selnenia.ddgmobilesdk;

/**
 * Callback that is handed a Response produced by an API request.
 */
interface IApiResponseObserver {
    void onApiResponse(Response response);
}
