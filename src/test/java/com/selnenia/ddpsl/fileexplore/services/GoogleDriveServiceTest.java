/*
 * Tests the Google Drive service against DriveStandIn, reached through the GoogleSignInStandIn
 * shadows named in @Config. setUp starts the app, sets the policy, starts the server and hands it
 * to the shadows through a static field. It then adds a device account, links Drive and asserts
 * the link; tearDown stops the server after each test. From that linked state the tests run the
 * shared file jobs, open files from the explorer list, and unlink Drive by removing the device
 * account.
 */
package com.selnenia.ddpsl.fileexplore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddgmobilesdk.DgFileInputStream;
import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.app.SLCloudAppInfo;
import com.selnenia.ddpsl.fileexplore.CloudFileOps;
import com.selnenia.ddpsl.fileexplore.CloudTestSupport;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fileexplore.GoogleSignInStandIn;
import com.selnenia.ddpsl.fileexplore.fragment.FileDataFragment;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState.CloudItem;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.standin.gdrive.DriveStandIn;
import com.selnenia.standin.store.ItemStore;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.selnenia.ddpsl.CoreTestSupport.TestApp.class,
        shadows = {GoogleSignInStandIn.PlayServices.class, GoogleSignInStandIn.Tokens.class})
public class GoogleDriveServiceTest {
    // Held in fields so that the tests and tearDown can reach the app, the server and the device
    // account that setUp creates.
    private Application mApp;
    private DriveStandIn mDrive;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        mApp = CloudTestSupport.start();
        CloudTestSupport.policy(DdgMobilePolicy.CSP_GOOGLE_DRIVE, "AllowAndAudit");
        mDrive = new DriveStandIn().begin();
        // The sign-in shadows read this static field, so it must be set before the account is
        // linked below.
        GoogleSignInStandIn.sDrive = mDrive;
        // GET_ACCOUNTS is granted and the account is added to AccountManager before linking;
        // removing this same account is what unlinks Drive later.
        shadowOf(mApp).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        mAccount = new Account(CloudTestSupport.GOOGLE_ACCOUNT, "com.google");
        shadowOf(AccountManager.get(mApp)).addAccount(mAccount);
        CloudTestSupport.addAccount(mApp, CloudItem.GOOGLE_DRIVE);
        assertTrue(SLFile.isAuthenticated(mApp, SLCloudAppInfo.CloudItem.GOOGLE_DRIVE));
    }

    @After
    public void tearDown() {
        mDrive.stop();
    }

    @Test
    public void fileJobs() throws Exception {
        new CloudFileOps(mApp, SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath(),
                DriveStandIn.store(CloudTestSupport.GOOGLE_ACCOUNT)).runAll();
    }

    @Test
    public void aFileOnlyInTheCloudIsDownloadedWhenTapped() throws Exception {
        // opening a file is audited; here without the device's location
        CloudTestSupport.policy(DdgMobilePolicy.CSP_GOOGLE_DRIVE, "AllowAndAudit", "CF4E4706-33DF-489E-9A56-B3DC74A55FC3", false);
        ItemStore store = DriveStandIn.store(CloudTestSupport.GOOGLE_ACCOUNT);
        store.putFile(store.rootId, "todo.txt", "call the bank".getBytes(), ItemStore.Conflict.FAIL);
        // The entry for gone.txt is kept so it can be deleted from the store after the list has
        // shown it.
        ItemStore.Entry gone = store.putFile(store.rootId, "gone.txt", "x".getBytes(), ItemStore.Conflict.FAIL);
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class, new Intent(mApp, FileExploreMain.class)
                .putExtra("path", SLFileMgr.getInstance().getGoogleDriveRootAbsolutePath())).setup().get();
        FileDataFragment list = (FileDataFragment) main.getFragmentManager().findFragmentByTag("file_data");
        // Waits for the background listing to show both files before picking them out by name.
        CoreTestSupport.idleUntil(() -> list.getItems().size() == 2);
        SLFile todo = list.getItems().stream().filter(f -> f.getName().equals("todo.txt")).findFirst().get();
        SLFile goneFile = list.getItems().stream().filter(f -> f.getName().equals("gone.txt")).findFirst().get();
        // The file is listed but not yet downloaded, so no local copy exists before the tap.
        assertFalse(todo.fileExists());
        while (shadowOf(main).getNextStartedActivity() != null) {
            // the explorer that adding the account opened
        }

        main.onFilenameClicked(todo);
        CoreTestSupport.idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        // The viewer's intent carries the local path of the downloaded copy; reading it through
        // DgFileInputStream checks that the stored text arrived intact.
        String opened = shadowOf(main).getNextStartedActivity().getStringExtra("polaris_view_file_path");
        try (java.io.InputStream in = new DgFileInputStream(opened)) {
            assertEquals("call the bank", new String(ItemStore.readAll(in), StandardCharsets.UTF_8));
        }

        // gone from the cloud since it was listed: the download's error is shown
        store.delete(gone.id);
        // The tap still refers to the listed file, so the download is attempted against the entry
        // that no longer exists.
        main.onFilenameClicked(goneFile);
        CoreTestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals(mApp.getString(R.string.remote_download_failure), ShadowToast.getTextOfLatestToast());
        // No viewer starts after a failed download.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void removingTheDeviceAccountUnlinksDrive() throws Exception {
        AccountManager.get(mApp).removeAccountExplicitly(mAccount);
        // The broadcast is sent by hand after the removal, and await then polls until the link is
        // gone rather than asserting at once.
        mApp.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        CloudTestSupport.await("unlink", () -> !SLFile.isAuthenticated(mApp, SLCloudAppInfo.CloudItem.GOOGLE_DRIVE));
        assertFalse(GoogleDriveService.isAuthenticated(mApp, false));
        // with no explorer open, the next one starts at the root
        assertTrue(FileExploreMain.sNavigateToRoot);
        // The flag is static, so it is reset here to keep it from carrying into later tests.
        FileExploreMain.sNavigateToRoot = false;
    }
}
