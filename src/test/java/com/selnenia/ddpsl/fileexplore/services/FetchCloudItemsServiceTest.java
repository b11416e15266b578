/*
 * Checks the OneDrive folder cache that FetchCloudItemsService fills. The test seeds a folder with
 * a file, links the account, finds the service intent that linking queued, and runs it by hand so
 * the fill happens at a known point. OneDriveService.getCachedChildren is read before the fill,
 * after it, and after a new file appears in the store.
 */
package com.selnenia.ddpsl.fileexplore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.selnenia.ddpsl.fileexplore.CloudTestSupport;
import com.selnenia.ddpsl.fileexplore.model.CloudConnectionState.CloudItem;
import com.selnenia.ddpsl.files.SLBaseFileModel;
import com.selnenia.standin.store.ItemStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * Linking an account starts the background fill that caches its top two levels; listings come
 * from that cache until the refresh interval has passed or a refresh is forced.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.selnenia.ddpsl.CoreTestSupport.TestApp.class)
public class FetchCloudItemsServiceTest {

    /**
     * Collects item names in list order so that listings compare as plain lists.
     */
    private static List<String> names(List<SLBaseFileModel> items) {
        List<String> names = new ArrayList<>();
        for (SLBaseFileModel m : items) {
            names.add(m.getName());
        }
        return names;
    }

    @Test
    public void linkingFillsTheCacheInTheBackground() throws Exception {
        Application app = CloudTestSupport.start();
        ItemStore store = ItemStore.open("onedrive", "personal", "0ROOT!1");
        ItemStore.Entry projects = store.createFolder(store.rootId, "Projects", ItemStore.Conflict.FAIL);
        store.putFile(projects.id, "budget.xlsx", "b".getBytes(), ItemStore.Conflict.FAIL);

        CloudTestSupport.addAccount(app, CloudItem.ONE_DRIVE);
        Intent fill = shadowOf(app).getNextStartedService();
        // Linking may start other services first, so intents are taken one at a time until one is
        // aimed at FetchCloudItemsService.
        while (!FetchCloudItemsService.class.getName().equals(fill.getComponent().getClassName())) {
            fill = shadowOf(app).getNextStartedService();
        }
        // Robolectric only records the started service, so until the intent is handled the cache
        // has nothing for the folder.
        assertTrue(OneDriveService.getCachedChildren(app, "onedrive", projects.id).isEmpty());

        // handleIntent runs the fill synchronously on this thread, filling both the root (keyed
        // "root") and the Projects folder (keyed by its id).
        Robolectric.buildIntentService(FetchCloudItemsService.class, fill).handleIntent();
        assertEquals(List.of("Projects"), names(OneDriveService.getCachedChildren(app, "onedrive", "root")));
        assertEquals(List.of("budget.xlsx"), names(OneDriveService.getCachedChildren(app, "onedrive", projects.id)));

        // within the refresh interval the cache answers; a forced refresh asks the account
        store.putFile(projects.id, "plan.docx", "p".getBytes(), ItemStore.Conflict.FAIL);
        // The two reads differ only in the last flag: false answers from the cache, still without
        // plan.docx, and true asks the account and returns both files.
        assertEquals(List.of("budget.xlsx"), names(OneDriveService.getCachedChildren(app, "onedrive", projects.id, true, false)));
        assertEquals(List.of("budget.xlsx", "plan.docx"), names(OneDriveService.getCachedChildren(app, "onedrive", projects.id, true, true)));
    }
}
