/*
 * Robolectric tests that drive the explorer's cloud paths end to end against an ItemStore-backed
 * Box account and, in one test, a OneDrive account. setUp resets process state through
 * CloudTestSupport.start, stores a Box policy, opens the "box" store and adds the Box account
 * through the chooser, so each test begins with one signed-in account whose contents stored()
 * reads back. Files enter the account through SLFile copy and move, the file manager's write
 * notification, or the explorer screens. Tests wait with CloudTestSupport.await or run, then
 * compare the store's content and the latest toast. Two tests set the "standin.quota" property,
 * which start clears, to make uploads fail.
 */
package com.selnenia.ddpsl.fileexplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState.CloudItem;
import com.selnenia.ddpsl.fileexplore.model.CloudFileProvider;
import com.selnenia.ddpsl.files.SLCloudAPIResponse;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.ddpsl.files.SLOperationObserver;
import com.selnenia.standin.store.ItemStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * An edited cloud file goes back to its account (FileStructure's observer), and an upload that
 * the account refuses is kept for recovery. Started as the program starts (the manifest's
 * application behind the signing check).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class CloudSyncTest {
    /**
     * The application from CloudTestSupport.start, used as the Context for every operation and to
     * resolve the strings that the toast checks compare.
     */
    private Application mApp;
    /**
     * The Box side of the item store, opened anew in each setUp; tests seed it with putFile and
     * read it back through stored.
     */
    private ItemStore mBox;

    @Before
    public void setUp() throws Exception {
        // start must come first: it clears the cached file manager and cloud clients and sets this
        // test's store directory and quota properties.
        mApp = CloudTestSupport.start();
        CloudTestSupport.policy(DdgMobilePolicy.CSP_BOX, "AllowAndAudit");
        // The "0" given here is also the parent id that the first test passes to putFile.
        mBox = ItemStore.open("box", "user@standin.local", "0");
        CloudTestSupport.addAccount(mApp, CloudItem.BOX);
    }

    /**
     * Looks the entry up by its path under the store root, reads its content by id and decodes it
     * as UTF-8; the first test's wait loop counts any exception from here as not yet written.
     */
    private String stored(String name) throws Exception {
        return new String(ItemStore.readAll(mBox.read(mBox.byPath("/" + name).id)), "UTF-8");
    }

    /**
     * Returns null when no toast has been shown, so await can compare the text with a string
     * resource directly; the toast's view must contain R.id.text.
     */
    private static String lastToast() {
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void editedFileIsWrittenBackAsANewVersion() throws Exception {
        mBox.putFile("0", "draft.txt", "v1".getBytes(), ItemStore.Conflict.FAIL);
        // draft comes from CloudFileOps.child over the Box root, so it names the store's entry
        // rather than a local file.
        CloudFileOps ops = new CloudFileOps(mApp, SLFileMgr.getInstance().getBoxRootAbsolutePath(), mBox);
        SLFile draft = ops.child(new SLFile(SLFileMgr.getInstance().getBoxRootAbsolutePath()), "draft.txt");
        // The download must finish before the edit, since the edit writes to draft's actual file
        // path; run fails the test on onError or an unsuccessful response.
        CloudTestSupport.run(o -> draft.downloadFileBlocking(mApp, o));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The write notifications below reach FileStructure's observer through this registration;
        // the activity exists only to host it.
        SLFileMgr.getInstance().addObserver(FileStructure.getObserver(screen));

        // the editor saves the file and tells the file manager
        FileExploreMainTest.write(draft.getActualFilePath(), "v2");
        SLFileMgr.getInstance().notifyFileWriteOperationCompleted(draft.getActualFilePath(), null);
        // The upload finishes off the test thread, so the check polls the store until it holds
        // "v2".
        CloudTestSupport.await("new version", () -> {
            try {
                return stored("draft.txt").equals("v2");
            } catch (Exception e) {
                return false;
            }
        });
        CloudTestSupport.await("message", () -> mApp.getString(R.string.remote_new_version_complete).equals(lastToast()));

        // a full account: the quota message (Box's 403, kept as 5001)
        System.setProperty("standin.quota", "3");
        // The quota of 3 is set only after "v2" was accepted; the next content, "version three",
        // is 13 bytes long.
        FileExploreMainTest.write(draft.getActualFilePath(), "version three");
        SLFileMgr.getInstance().notifyFileWriteOperationCompleted(draft.getActualFilePath(), null);
        CloudTestSupport.await("quota message", () -> mApp.getString(R.string.file_manager_err_quota_exceeded).equals(lastToast()));
        // The refused upload leaves the earlier version in the store.
        assertEquals("v2", stored("draft.txt"));
    }

    @Test
    public void copiesIntoTheAccountThroughTheExplorer() throws Exception {
        File local = new File(SLFileMgr.getInstance().getDocumentsRootAbsolutePath(), "agenda.pdf");
        local.getParentFile().mkdirs();
        FileExploreMainTest.write(local.getPath(), "%PDF agenda");
        // Each call removes one started intent, and the empty loop stops at the first null, so
        // later lookups see only this test's screens.
        while (Shadows.shadowOf(mApp).getNextStartedActivity() != null) {
            // the screens that adding the account opened
        }
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class,
                new Intent(mApp, FileExploreMain.class).putExtra("path", local.getParent())).setup().get();
        // the app's first start after sign-in: the explorer asks for a new PIN, twice
        CoreTestSupport.typePin(main, "1234");
        CoreTestSupport.typePin(main, "1234");
        CoreTestSupport.idleUntil(() -> CoreTestSupport.pinScreen(main) == null);
        // settle lists the folder first, so named can find agenda.pdf among the fragment's items.
        main.onFileSelectionOverlayItemClick(R.id.item_copy,
                List.of(FileExploreMainTest.named(FileExploreMainTest.settle(main), "agenda.pdf")));
        // main is a FileExploreMain, so pickFolder forwards no result and the explorer learns of
        // the pick through the picker's callback.
        FileExploreMainTest.pickFolder(main, "box");
        CloudTestSupport.await("copy", () -> mApp.getString(R.string.copy_complete).equals(lastToast()));
        assertEquals("%PDF agenda", stored("agenda.pdf"));
        // A copy leaves the source in place.
        assertTrue(local.exists());

        // opened from the account: downloaded, then shown in the viewer (with no geolocation
        // audit, which would ask the device for a location first)
        CloudTestSupport.policy(DdgMobilePolicy.CSP_BOX, "AllowAndAudit", "CF4E4706-33DF-489E-9A56-B3DC74A55FC3", false);
        main.onFolderClicked(new SLFile(SLFileMgr.getInstance().getBoxRootAbsolutePath()));
        main.onFilenameClicked(FileExploreMainTest.named(FileExploreMainTest.settle(main), "agenda.pdf"));
        // started keeps the looper running until the viewer intent appears, which comes only after
        // the download.
        Intent view = FileExploreMainTest.started(main);
        assertEquals("com.selnenia.ddgmobilesdk.ui.PolarisViewActivity", view.getComponent().getClassName());
        assertEquals("%PDF agenda", FileExploreMainTest.read(view.getStringExtra("polaris_view_file_path")));
    }

    @Test
    public void refusedUploadIsKeptForRecovery() throws Exception {
        System.setProperty("standin.quota", "3");
        File local = new File(SLFileMgr.getInstance().getDocumentsRootAbsolutePath(), "report.txt");
        local.getParentFile().mkdirs();
        FileExploreMainTest.write(local.getPath(), "quarterly report");
        SLFile root = new SLFile(SLFileMgr.getInstance().getBoxRootAbsolutePath());
        AtomicReference<SLCloudAPIResponse> result = new AtomicReference<>();
        // copyFile is called directly rather than through run, because run fails the test on an
        // unsuccessful response, the outcome this test expects.
        root.copyFile(mApp, new SLFile(local.getPath()), null, new SLOperationObserver() {
            @Override
            public void onFinished(Object... objs) {
                result.set((SLCloudAPIResponse) objs[0]);
            }

            // Left empty: the test waits only for onFinished, so an error report would end in the
            // await timing out.
            @Override
            public void onError(String message) {
            }
        });
        CloudTestSupport.await("upload", () -> result.get() != null);
        assertFalse(result.get().isSuccess());
        assertEquals(SLCloudAPIResponse.ERR_QUOTA_EXCEEDED, result.get().getErrorCode());

        // Exactly one recovered file is expected; listFiles gives null when the folder is missing,
        // and reading length would then throw.
        File[] recovered = new File(SLFileMgr.getInstance().getRecoveredRootAbsolutePath()).listFiles();
        assertEquals(1, recovered.length);
        // The provider's "box" rows must include a path that ends with the recovered file's name,
        // which ties the kept copy to its account.
        try (Cursor rows = mApp.getContentResolver().query(CloudFileProvider.CONTENT_URI, null,
                CloudFileProvider.TYPE + "=?", new String[]{"box"}, null)) {
            boolean found = false;
            while (rows.moveToNext()) {
                // The |= lets any one matching row pass, whatever order the cursor returns.
                found |= rows.getString(rows.getColumnIndex(CloudFileProvider.PATH)).endsWith("/" + recovered[0].getName());
            }
            assertTrue(found);
        }
    }

    @Test
    public void filesMoveAndCopyAcrossAccounts() throws Exception {
        CloudTestSupport.policy(DdgMobilePolicy.CSP_BOX, "AllowAndAudit", DdgMobilePolicy.CSP_ONEDRIVE, "AllowAndAudit");
        CloudTestSupport.addAccount(mApp, CloudItem.ONE_DRIVE);
        ItemStore oneDrive = ItemStore.open("onedrive", "personal", "0ROOT!1");
        SLFile boxRoot = new SLFile(SLFileMgr.getInstance().getBoxRootAbsolutePath());
        SLFile oneDriveRoot = new SLFile(SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive"));

        // local to Box by moving
        File local = new File(SLFileMgr.getInstance().getDocumentsRootAbsolutePath(), "minutes.txt");
        local.getParentFile().mkdirs();
        FileExploreMainTest.write(local.getPath(), "minutes");
        // The move uploads the local file into Box.
        CloudTestSupport.run(o -> boxRoot.moveFile(mApp, new SLFile(local.getPath()), null, o));
        assertEquals("minutes", stored("minutes.txt"));

        // Box to OneDrive by copying, then back by moving
        CloudFileOps box = new CloudFileOps(mApp, boxRoot.getPath(), mBox);
        CloudTestSupport.run(o -> oneDriveRoot.copyFile(mApp, box.child(boxRoot, "minutes.txt"), null, o));
        assertEquals("minutes", new String(ItemStore.readAll(oneDrive.read(oneDrive.byPath("/minutes.txt").id)), "UTF-8"));
        // The Box copy is deleted so that the move back from OneDrive can be seen by the content
        // reappearing in Box.
        mBox.delete(mBox.byPath("/minutes.txt").id);
        CloudFileOps od = new CloudFileOps(mApp, oneDriveRoot.getPath(), oneDrive);
        // A CloudFileOps over the OneDrive store makes the source SLFile refer to OneDrive's
        // entry.
        CloudTestSupport.run(o -> boxRoot.moveFile(mApp, od.child(oneDriveRoot, "minutes.txt"), null, o));
        assertEquals("minutes", stored("minutes.txt"));
        // The move removed the OneDrive entry, leaving its root with no children.
        assertTrue(oneDrive.children(oneDrive.rootId).isEmpty());
    }
}
