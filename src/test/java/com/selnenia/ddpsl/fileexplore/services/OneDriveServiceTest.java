/*
 * Tests OneDrive through the ItemStore opened with the same names that the service uses. One test
 * runs the shared CloudFileOps job suite and then checks a picture's thumbnail in grid mode; the
 * other copies folders inside one account. Files are reached through the app's SLFile calls and
 * then checked directly in the store, which is how the copies are verified.
 */
package com.selnenia.ddpsl.fileexplore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.CoreTestSupport;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.fileexplore.CloudFileOps;
import com.selnenia.ddpsl.fileexplore.CloudTestSupport;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.fileexplore.model.UIConfiguration;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState.CloudItem;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;
import com.selnenia.standin.store.ItemStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
@Config(application = com.selnenia.ddpsl.CoreTestSupport.TestApp.class)
public class OneDriveServiceTest {

    @Test
    public void fileJobs() throws Exception {
        Application app = CloudTestSupport.start();
        CloudTestSupport.policy(DdgMobilePolicy.CSP_ONEDRIVE, "AllowAndAudit");
        CloudTestSupport.addAccount(app, CloudItem.ONE_DRIVE);
        String root = SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive");
        new CloudFileOps(app, root, ItemStore.open("onedrive", "personal", "0ROOT!1")).runAll();

        // in grid mode the picture's cell shows its thumbnail (the store's, 96 pixels wide) at a
        // preview's size
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class,
                new Intent(app, FileExploreMain.class).putExtra("path", root)).setup().get();
        // Selecting the view-mode menu item switches the explorer to the grid; the finally below
        // switches back, because the mode is kept by UIConfiguration rather than by this activity.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.fm_menu_view_mode));
        try {
            RecyclerView grid = main.findViewById(R.id.file_grid_view);
            // A one-element array lets the lambda below store the view it finds, since a captured
            // local must be effectively final.
            ImageView[] preview = new ImageView[1];
            // Polls until the cell for photo.png is bound and its image view holds a
            // BitmapDrawable, which it has only once a bitmap has been set.
            CoreTestSupport.idleUntil(() -> {
                for (int i = 0; i < grid.getChildCount(); i++) {
                    TextView name = grid.getChildAt(i).findViewById(R.id.file_item_filename);
                    if ("photo.png".contentEquals(name.getText())) {
                        preview[0] = grid.getChildAt(i).findViewById(R.id.file_item_type_bg);
                    }
                }
                return preview[0] != null && preview[0].getDrawable() instanceof BitmapDrawable;
            });
            assertEquals(96, ((BitmapDrawable) preview[0].getDrawable()).getBitmap().getWidth());
            // The bitmap keeps the stored width of 96, while the view's height is the preview
            // dimension from resources.
            assertEquals(app.getResources().getDimensionPixelSize(R.dimen.image_preview_height_max), preview[0].getHeight());
        } finally {
            UIConfiguration.toggleViewMode();
        }
    }

    @Test
    public void copiesFoldersWithinTheAccount() throws Exception {
        Application app = CloudTestSupport.start();
        CloudTestSupport.policy(DdgMobilePolicy.CSP_ONEDRIVE, "AllowAndAudit");
        CloudTestSupport.addAccount(app, CloudItem.ONE_DRIVE);
        ItemStore store = ItemStore.open("onedrive", "personal", "0ROOT!1");
        // Only Trip's id is kept, because plan.txt must be put inside it; the other folders are
        // found later by name.
        String trip = store.createFolder(store.rootId, "Trip", ItemStore.Conflict.FAIL).id;
        store.putFile(trip, "plan.txt", "by train".getBytes(), ItemStore.Conflict.FAIL);
        store.createFolder(store.rootId, "Drafts", ItemStore.Conflict.FAIL);
        store.createFolder(store.rootId, "Archive", ItemStore.Conflict.FAIL);
        SLFile root = new SLFile(SLFileMgr.getInstance().getOneDriveRootAbsolutePath("onedrive"));
        CloudFileOps od = new CloudFileOps(app, root.getPath(), store);
        // archive is the destination: copyFile is called on it and takes the source folder as its
        // argument.
        SLFile archive = od.child(root, "Archive");

        // each copy reports once: a folder with a file, then an empty folder
        CloudTestSupport.run(o -> archive.copyFile(app, od.child(root, "Trip"), null, o));
        CloudTestSupport.run(o -> archive.copyFile(app, od.child(root, "Drafts"), null, o));
        // Path lookups in the store check that the copy landed under Archive with its content, and
        // that the empty folder was copied as a folder.
        assertEquals("by train", new String(ItemStore.readAll(store.read(store.byPath("/Archive/Trip/plan.txt").id)), "UTF-8"));
        assertTrue(store.byPath("/Archive/Drafts").folder);
    }
}
