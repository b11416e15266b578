package com.selnenia.ddpsl.fileexplore.services;

import android.app.Application;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.fileexplore.CloudFileOps;
import com.selnenia.ddpsl.fileexplore.CloudTestSupport;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState.CloudItem;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.standin.dropbox.DropboxStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.selnenia.ddpsl.CoreTestSupport.TestApp.class)
public class DropboxServiceTest {

    @Test
    public void fileJobs() throws Exception {
        Application app = CloudTestSupport.start();
        CloudTestSupport.policy(DdgMobilePolicy.CSP_DROPBOX, "AllowAndAudit");
        DropboxStandIn server = new DropboxStandIn().begin();
        try {
            server.nextAccount = "bea@standin.local";
            CloudTestSupport.addAccount(app, CloudItem.DROPBOX_BUSINESS);
            new CloudFileOps(app, SLFileMgr.getInstance().getDropboxRootAbsolutePath("dropbox business"),
                    DropboxStandIn.store("bea@standin.local")).runAll();
        } finally {
            server.stop();
        }
    }
}
