package com.selnenia.ddpsl.fileexplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.LoginTestSupport;
import com.selnenia.ddgmobilesdk.PolicyTestSupport;
import com.selnenia.ddgmobilesdk.SdkTestSupport;
import com.selnenia.ddpsl.fileexplore.activity.CloudChooser;
import com.selnenia.ddpsl.fileexplore.dropboxsdk.AuthActivity;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState;
import com.selnenia.ddpsl.fileexplore.provisioning.activities.GoogleDriveLoginActivity;
import com.selnenia.ddpsl.fileexplore.provisioning.activities.ProvisioningActivity;
import com.selnenia.ddpsl.fileexplore.services.BoxService;
import com.selnenia.ddpsl.fileexplore.services.GoogleDriveService;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLOperationObserver;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Tests only: the app behind the signing check (SdkTestSupport), signed in and unlocked, a fresh
 * stand-in store per test, a cloud account added through CloudChooser as a user does, and a
 * bounded wait that keeps the main looper running.
 */
public final class CloudTestSupport {
    public static final String GOOGLE_ACCOUNT = "gail@standin.local";
    private CloudTestSupport() {
    }

    public static Application start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // process-wide state of the explorer and the clouds, which would hold the previous test's
        // application, clients and caches (Robolectric runs each test in a new application)
        SdkTestSupport.clear(SLFileMgr.class, "SLFileMgr_instance");
        SdkTestSupport.clear(BoxService.class, "sBoxSession", "sCloudCache");
        SdkTestSupport.clear(GoogleDriveService.class, "sCredential", "sService", "sCloudCache");
        for (String[] f : new String[][]{{"fileexplore.services.DropboxService", "sDropboxClientMap"},
                {"fileexplore.services.DropboxService", "sCloudCache"}, {"fileexplore.services.OneDriveService", "mOneDriveClientMap"},
                {"fileexplore.services.OneDriveService", "mOdRootMap"}, {"fileexplore.services.OneDriveService", "sCloudCache"},
                {"files.SLFileMgr", "mObserver"}}) {
            java.lang.reflect.Field field = Class.forName("com.selnenia.ddpsl." + f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            Object value = field.get(null);
            if (value instanceof java.util.Map) {
                ((java.util.Map<?, ?>) value).clear();
            } else {
                ((java.util.Collection<?>) value).clear();
            }
        }
        // the re-authentication gates (copy, move) pass; local files are written with the PIN's keys
        SdkTestSupport.signInUnlocked(app, "user@standin.local");
        System.setProperty("standin.dir", new File(app.getCacheDir(), "standin").getPath());
        System.clearProperty("standin.quota");
        return app;
    }

    /**
     * Stores the server's policy for the clouds: each key a DdgMobilePolicy (or a guid) and its
     * value. The JVM's host counts as rooted, which the policy allows.
     */
    public static void policy(Object... keysAndValues) {
        Object[] all = new Object[keysAndValues.length + 2];
        all[0] = DdgMobilePolicy.ALLOW_JAILBREAK;
        all[1] = "true";
        System.arraycopy(keysAndValues, 0, all, 2, keysAndValues.length);
        PolicyTestSupport.storePolicy(all);
    }

    /** Opens CloudChooser, taps the service and runs the sign-in it starts to the end. */
    public static void addAccount(Application app, CloudConnectionState.CloudItem item) throws Exception {
        ProvisioningActivity prov = signIn(app, item);
        await("provisioning of " + item, () -> prov.isFinishing());
        // the explorer that provisioning opens starts at the root (and clears the flag)
        assertTrue(FileExploreMain.sNavigateToRoot);
        FileExploreMain.sNavigateToRoot = false;
    }

    /** Opens CloudChooser, taps the service and signs in: the provisioning screen that follows. */
    public static ProvisioningActivity signIn(Application app, CloudConnectionState.CloudItem item) throws Exception {
        ActivityController<CloudChooser> chooser = Robolectric.buildActivity(CloudChooser.class,
                new Intent(app, CloudChooser.class).putExtra("key_launch_from_sliding_menu", true)).setup();
        ListView list = chooser.get().findViewById(com.selnenia.ddpsl.R.id.cloudView);
        List<CloudConnectionState.CloudUIItem> items = CloudConnectionState.getInstance(app).getCloudItems();
        int position = -1;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getDisplayName(app).equals(app.getString(item.getNameResId()))) {
                position = i;
            }
        }
        assertNotNull("offered: " + item, position >= 0 ? item : null);
        list.performItemClick(null, position, position);
        Intent provisioning = shadowOf(chooser.get()).getNextStartedActivity();
        assertEquals(ProvisioningActivity.class.getName(), provisioning.getComponent().getClassName());
        ActivityController<ProvisioningActivity> prov = Robolectric.buildActivity(ProvisioningActivity.class, provisioning).setup();
        if (item == CloudConnectionState.CloudItem.DROPBOX_PERSONAL || item == CloudConnectionState.CloudItem.DROPBOX_BUSINESS) {
            dropboxSignIn(shadowOf(prov.get()).getNextStartedActivity());
            prov.pause().resume();
        } else if (item == CloudConnectionState.CloudItem.GOOGLE_DRIVE) {
            Intent login = shadowOf(prov.get()).getNextStartedActivity();
            googleSignIn(login);
            shadowOf(prov.get()).receiveResult(login, Activity.RESULT_OK, null);
        }
        return prov.get();
    }

    /** Google's account picker: the user picks the device account GOOGLE_ACCOUNT. */
    private static void googleSignIn(Intent login) throws Exception {
        ActivityController<GoogleDriveLoginActivity> activity = Robolectric.buildActivity(GoogleDriveLoginActivity.class, login).setup();
        Intent picker = shadowOf(activity.get()).getNextStartedActivity();
        shadowOf(activity.get()).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, GOOGLE_ACCOUNT));
        await("Google sign-in", () -> activity.get().isFinishing());
    }

    /** The browser part of Dropbox sign-in: the stand-in's authorize page and its redirect. */
    private static void dropboxSignIn(Intent auth) throws Exception {
        ActivityController<AuthActivity> authActivity = Robolectric.buildActivity(AuthActivity.class, auth).setup();
        Intent browser = shadowOf(authActivity.get()).getNextStartedActivity();
        HttpURLConnection c = (HttpURLConnection) new URL(browser.getData().toString()).openConnection();
        c.setInstanceFollowRedirects(false);
        String redirect = c.getHeaderField("Location");
        authActivity.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
        await("Dropbox redirect", () -> authActivity.get().isFinishing());
    }

    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        LoginTestSupport.await(what, 1000, condition);
    }

    /** Waits for an observer's outcome: the objects of onFinished, or fails with onError's message. */
    public static Object[] run(java.util.function.Consumer<SLOperationObserver> operation) throws InterruptedException {
        AtomicReference<Object[]> done = new AtomicReference<>();
        AtomicReference<String> error = new AtomicReference<>();
        operation.accept(new SLOperationObserver() {
            @Override
            public void onFinished(Object... objs) {
                done.set(objs);
            }

            @Override
            public void onError(String message) {
                error.set(message);
            }
        });
        await("operation", () -> done.get() != null || error.get() != null);
        if (error.get() != null) {
            fail(error.get());
        }
        for (Object o : done.get()) {
            if (o instanceof SLCloudAPIResponse && !((SLCloudAPIResponse) o).isSuccess()) {
                fail("failed: " + ((SLCloudAPIResponse) o).getErrorCode() + " " + ((SLCloudAPIResponse) o).getResponseData());
            }
        }
        return done.get();
    }
}
