package com.selnenia.ddpsl.web.bookmarks;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListAdapter;

import com.selnenia.ddgmobilesdk.DdgMobilePolicy;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.settings.SLSettingsMgrInternal;
import com.selnenia.ddpsl.web.WebTestSupport;
import com.selnenia.ddpsl.web.activities.BrowserActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import com.selnenia.ddpsl.web.WebTestApp;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = WebTestApp.class)
public class BookmarksActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BookMarksDbInterface store;

    @Before
    public void setUp() throws Exception {
        WebTestSupport.start(app, "http://127.0.0.1:8080/policy.html\nswsra://127.0.0.1?username=u&password=p&domain=d&certname=c&certpassword=x");
        store = new BookMarksDbInterface(app.getContentResolver());
    }

    private static ArrayList<String> titles(ArrayList<BookMarkDbEntry> entries) {
        ArrayList<String> titles = new ArrayList<>();
        for (BookMarkDbEntry e : entries) titles.add(e.mTitle);
        return titles;
    }

    @Test
    public void policyBookmarksArriveThroughTheProvider() {
        SLSettingsMgrInternal.getInstance(app).addServerBookmarks(DdgMobilePolicy.getBookmark());

        ArrayList<String> synced = titles(store.getAllBookmarks(2));
        assertEquals(1, synced.size());
        assertEquals("http://127.0.0.1:8080/policy.html", synced.get(0));
    }

    @Test
    public void addEditMoveRenameListAndDelete() throws Exception {
        // Add the current page from the browser's bookmark button.
        Robolectric.buildActivity(BrowserActivity.class, new Intent(app, BrowserActivity.class)
                .setData(android.net.Uri.parse("http://127.0.0.1:8080/page.html"))).setup().get()
                .findViewById(R.id.BrowserButtonBookmark).performClick();
        WebTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebTestSupport.await(() -> store.getAllBookmarks(1).size() == 1);
        BookMarkDbEntry page = store.getAllBookmarks(1).get(0);
        assertEquals("http://127.0.0.1:8080/page.html", page.mUrl);

        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class,
                new Intent(app, BookmarksActivity.class).putExtra("SCREEN_ID", 0)).setup().get();
        bookmarks.createFolder("Work");
        WebTestSupport.await(() -> store.getAllFolders(1).size() == 2);
        BookMarkDbEntry found = null;
        for (BookMarkDbEntry f : store.getAllFolders(1)) if ("Work".equals(f.mTitle)) found = f;
        final BookMarkDbEntry work = found;

        bookmarks.editBookmark("Page", "http://127.0.0.1:8080/page2.html", work.mId, page.mId);
        WebTestSupport.await(() -> store.getAllBookmarks(1).isEmpty());
        assertEquals("http://127.0.0.1:8080/page2.html", store.getAllBookmarks(work.mId).get(0).mUrl);

        bookmarks.renameFolder("Projects", work);
        WebTestSupport.await(() -> "Projects".equals(store.getFolderDetails(work.mId).mTitle));

        // The bookmarks screen lists them.
        ListFragment list = (ListFragment) bookmarks.getFragmentManager().findFragmentById(R.id.filelist);
        ListAdapter rows = list.getListAdapter();
        assertTrue(rows.getCount() > 0);

        store.deleteFolder(work.mId);
        assertTrue(store.getAllBookmarks(work.mId).isEmpty());
    }
}
