/*
 * Drives the Box file service under Robolectric against a local ItemStore. One test runs the
 * shared CloudFileOps job suite on the Box root. The other downloads four files and checks how
 * DownloadCleanupManager trims them. Each test starts the app and sets the Box policy to
 * AllowAndAudit before linking the account, so the link and every later file call run under that
 * policy.
 */
package com.selnenia.ddpsl.fileexplore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;

import com.selnenia.ddpsl.fileexplore.CloudFileOps;
import com.selnenia.ddpsl.fileexplore.CloudTestSupport;
import com.selnenia.ddpsl.fileexplore.control.DownloadCleanupManager;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState.CloudItem;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.standin.store.ItemStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.selnenia.ddpsl.CoreTestSupport.TestApp.class)
public class BoxServiceTest {

    @Test
    public void fileJobs() throws Exception {
        Application app = CloudTestSupport.start();
        CloudTestSupport.policy(DdgMobilePolicy.CSP_BOX, "AllowAndAudit");
        CloudTestSupport.addAccount(app, CloudItem.BOX);
        new CloudFileOps(app, SLFileMgr.getInstance().getBoxRootAbsolutePath(),
                ItemStore.open("box", "user@standin.local", "0")).runAll();
    }

    /** Downloads over the automatic cache size (30% of the free space) go, least recently used first. */
    @Test
    public void downloadCacheIsTrimmedOldestFirst() throws Exception {
        Application app = CloudTestSupport.start();
        CloudTestSupport.policy(DdgMobilePolicy.CSP_BOX, "AllowAndAudit");
        ItemStore store = ItemStore.open("box", "user@standin.local", "0");
        // offline.bin is listed first, so it gets the oldest time; its survival afterwards shows
        // that saved-for-offline files are kept outside the age order.
        String[] names = {"offline.bin", "old.bin", "mid.bin", "new.bin"};
        for (String name : names) {
            // Each file is 600,000 bytes, so the three ordinary downloads come to 1,800,000 bytes,
            // more than the cache that the stats below allow.
            store.putFile("0", name, new byte[600_000], ItemStore.Conflict.FAIL);
        }
        CloudTestSupport.addAccount(app, CloudItem.BOX);
        SLFile root = new SLFile(SLFileMgr.getInstance().getBoxRootAbsolutePath());
        CloudFileOps ops = new CloudFileOps(app, root.getPath(), store);
        List<File> local = new ArrayList<>();
        // Times start a minute back and step one second per file (offline, old, mid, new), so the
        // age order is fixed whatever the real download timing was.
        long time = System.currentTimeMillis() - 60_000;
        for (String name : names) {
            SLFile file = ops.child(root, name);
            CloudTestSupport.run(o -> file.downloadFileBlocking(app, o));
            local.add(new File(file.getActualFilePath()));
            assertTrue(local.get(local.size() - 1).setLastModified(time += 1000));
        }
        assertTrue(ops.child(root, "offline.bin").saveForOffline(app));

        // 1024 free blocks of 4 KB: 4 MB free, a 1 MB cache for three downloads of 600 KB
        ShadowStatFs.registerStats(SLFileMgr.getInstance().getRootPath(), 4096, 1024, 1024);
        // With false only the size limit applies: old.bin and mid.bin, the two oldest ordinary
        // downloads, are removed, and new.bin stays; offline.bin stays too, though it is the
        // oldest.
        DownloadCleanupManager.clearCache(false);
        assertEquals(List.of(true, false, false, true), exist(local));
        // clearing the cache in settings takes every download but the offline copies
        DownloadCleanupManager.clearCache(true);
        assertEquals(List.of(true, false, false, false), exist(local));
    }

    /**
     * Maps each file to whether it still exists, in list order, so the expected lists follow the
     * order of names.
     */
    private static List<Boolean> exist(List<File> files) {
        List<Boolean> out = new ArrayList<>();
        for (File f : files) {
            out.add(f.exists());
        }
        return out;
    }
}
