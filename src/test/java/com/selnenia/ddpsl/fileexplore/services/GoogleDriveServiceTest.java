package com.selnenia.ddpsl.fileexplore.services;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.app.SLCloudAppInfo;
import com.selnenia.ddpsl.fileexplore.CloudFileOps;
import com.selnenia.ddpsl.fileexplore.CloudTestSupport;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fileexplore.GoogleSignInStandIn;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState.CloudItem;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.standin.gdrive.DriveStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.selnenia.ddpsl.CoreTestSupport.TestApp.class,
        shadows = {GoogleSignInStandIn.PlayServices.class, GoogleSignInStandIn.Tokens.class})
public class GoogleDriveServiceTest {
    private Application mApp;
    private DriveStandIn mDrive;
    private Account mAccount;

    @Before
    public void setUp() throws Exception {
        mApp = CloudTestSupport.start();
        CloudTestSupport.policy(DdgMobilePolicy.CSP_GOOGLE_DRIVE, "AllowAndAudit");
        mDrive = new DriveStandIn().begin();
        GoogleSignInStandIn.sDrive = mDrive;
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
    public void removingTheDeviceAccountUnlinksDrive() throws Exception {
        AccountManager.get(mApp).removeAccountExplicitly(mAccount);
        mApp.sendBroadcast(new Intent("android.accounts.LOGIN_ACCOUNTS_CHANGED"));
        CloudTestSupport.await("unlink", () -> !SLFile.isAuthenticated(mApp, SLCloudAppInfo.CloudItem.GOOGLE_DRIVE));
        assertFalse(GoogleDriveService.isAuthenticated(mApp, false));
        // with no explorer open, the next one starts at the root
        assertTrue(FileExploreMain.sNavigateToRoot);
        FileExploreMain.sNavigateToRoot = false;
    }
}
