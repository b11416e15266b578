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
@Config(application = Application.class)
public class BoxServiceTest {

    @Test
    public void fileJobs() throws Exception {
        Application app = CloudTestSupport.start();
        CloudTestSupport.policy(DdgMobilePolicy.CSP_BOX, "AllowAndAudit");
        CloudTestSupport.addAccount(app, CloudItem.BOX);
        new CloudFileOps(app, SLFileMgr.getInstance().getBoxRootAbsolutePath(),
                ItemStore.open("box", "user@standin.local", "0")).runAll();
    }
}
