package com.selnenia.ddpsl.fileexplore.services;

import android.app.Application;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.fileexplore.CloudFileOps;
import com.selnenia.ddpsl.fileexplore.CloudTestSupport;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState.CloudItem;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.standin.store.ItemStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.selnenia.ddpsl.CoreTestSupport.TestApp.class)
public class OneDriveServiceTest {

    @Test
    public void fileJobs() throws Exception {
        Application app = CloudTestSupport.start();
        CloudTestSupport.policy(DdgMobilePolicy.CSP_ONEDRIVE, "AllowAndAudit");
        CloudTestSupport.addAccount(app, CloudItem.ONE_DRIVE);
        new CloudFileOps(app, SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive"),
                ItemStore.open("onedrive", "personal", "0ROOT!1")).runAll();
    }
}
