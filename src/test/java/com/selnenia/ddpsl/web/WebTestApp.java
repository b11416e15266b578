package com.selnenia.ddpsl.web;

import com.selnenia.ddgmobilesdk.SdkTestSupport;
import com.selnenia.ddpsl.SecureLifecycleApp;

/**
 * Tests only: the app, started behind the SDK's signing check (the SDK is initialized through
 * SdkTestSupport before the app's own start, which then finds it initialized).
 */
public class WebTestApp extends SecureLifecycleApp {
    @Override
    public void onCreate() {
        try {
            SdkTestSupport.reset();
            // the app state would keep an earlier test's context (and so its files folder)
            com.selnenia.ddpsl.app.SLAppState.reset();
            SdkTestSupport.initializeSdk(this);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
