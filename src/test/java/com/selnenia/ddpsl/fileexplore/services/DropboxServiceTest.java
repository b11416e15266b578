/*
 * Runs the Dropbox Business file service against DropboxStandIn, a server that each test starts
 * and stops in a finally block, so a failing assertion still shuts it down. Setting nextAccount
 * before addAccount decides which account the link signs into. The ItemStore that
 * DropboxStandIn.store returns for that same account is what CloudFileOps and the assertions read.
 */
package com.selnenia.ddpsl.fileexplore.services;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.fileexplore.CloudFileOps;
import com.selnenia.ddpsl.fileexplore.CloudTestSupport;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState.CloudItem;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.standin.dropbox.DropboxStandIn;
import com.selnenia.standin.store.ItemStore;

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

    /** A listed file carries the time Dropbox gives for its last change. */
    @Test
    public void listedFilesCarryTheirModifiedTime() throws Exception {
        Application app = CloudTestSupport.start();
        CloudTestSupport.policy(DdgMobilePolicy.CSP_DROPBOX, "AllowAndAudit");
        DropboxStandIn server = new DropboxStandIn().begin();
        try {
            server.nextAccount = "bea@standin.local";
            ItemStore store = DropboxStandIn.store("bea@standin.local");
            // The file goes into the account's store before linking, and the returned entry keeps
            // its modified time for the comparison below.
            ItemStore.Entry entry = store.putFile(store.rootId, "dated.txt", "x".getBytes(), ItemStore.Conflict.FAIL);
            CloudTestSupport.addAccount(app, CloudItem.DROPBOX_BUSINESS);
            String root = SLFileMgr.getInstance().getDropboxRootAbsolutePath("dropbox business");
            SLFile file = new CloudFileOps(app, root, store).child(new SLFile(root), "dated.txt");
            // The expected time drops the milliseconds, so a modified value of 1,234,567 ms
            // becomes 1,234,000; the listed time is compared in whole seconds.
            assertEquals(entry.modified / 1000 * 1000, file.fileProxy.getInfoModifiedDate(file));
        } finally {
            server.stop();
        }
    }
}
