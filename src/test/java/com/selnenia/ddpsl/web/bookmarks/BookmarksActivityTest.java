/*
 * Exercises the bookmark screens under Robolectric: policy bookmarks reaching the content
 * provider, adding the browser's current page, creating, renaming and opening a folder, editing a
 * bookmark into it, restoring open dialogs after recreation, and moving and deleting ticked
 * entries. Every test reads results straight from the store through a BookMarksDbInterface built
 * in setUp, while the activities are driven through clicks, menu items and result intents. Because
 * effects show up in the store or the list only after the UI acts, each step polls with
 * WebTestSupport.await before asserting. Results that an activity returns are handed back by hand
 * with receiveResult, using the same intent that started it.
 */
package com.selnenia.ddpsl.web.bookmarks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import com.selnenia.ddpsl.CoreTestSupport;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = CoreTestSupport.TestApp.class)
public class BookmarksActivityTest {
    /**
     * Robolectric's application for the running test; the app is started on it and the store reads
     * through its content resolver.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private BookMarksDbInterface store;

    @Before
    public void setUp() throws Exception {
        // Two newline-separated policy lines: an http bookmark URL, which the first test expects
        // back as a bookmark title, and an swsra login line.
        WebTestSupport.start(app, "http://127.0.0.1:8080/policy.html\nswsra://127.0.0.1?username=u&password=p&domain=d&certname=c&certpassword=x");
        // Queries go through the app's content resolver, so assertions see what the activities and
        // settings wrote through the provider.
        store = new BookMarksDbInterface(app.getContentResolver());
    }

    /**
     * Maps entries to their titles in the same order; an empty list gives an empty list.
     */
    private static ArrayList<String> titles(ArrayList<BookMarkDbEntry> entries) {
        ArrayList<String> titles = new ArrayList<>();
        for (BookMarkDbEntry e : entries) titles.add(e.mTitle);
        return titles;
    }

    @Test
    public void policyBookmarksArriveThroughTheProvider() {
        // Pushes the policy's bookmarks into the settings, which are expected to write them
        // through the provider under parent id 2.
        SLSettingsMgrInternal.getInstance(app).addServerBookmarks(DdgMobilePolicy.getBookmark());

        ArrayList<String> synced = titles(store.getAllBookmarks(2));
        assertEquals(1, synced.size());
        assertEquals("http://127.0.0.1:8080/policy.html", synced.get(0));
    }

    @Test
    public void addEditIntoAFolderRenameAndOpen() throws Exception {
        // Add the current page from the browser's bookmark button.
        BrowserActivity browser = Robolectric.buildActivity(BrowserActivity.class, new Intent(app, BrowserActivity.class)
                .setData(android.net.Uri.parse("http://127.0.0.1:8080/page.html"))).setup().get();
        // The bookmark button opens an add dialog for the loaded page; the dialog is awaited
        // before it is read.
        browser.findViewById(R.id.BrowserButtonBookmark).performClick();
        WebTestSupport.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog add = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Confirming saves the page, and the wait expects exactly one bookmark under parent id 1.
        add.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebTestSupport.await(() -> store.getAllBookmarks(1).size() == 1);
        // Kept for its mId, which the edit below uses to pick this bookmark.
        BookMarkDbEntry page = store.getAllBookmarks(1).get(0);
        assertEquals("http://127.0.0.1:8080/page.html", page.mUrl);

        // Reusing this exact intent later lets receiveResult match the bookmarks screen's answer
        // to the browser's request.
        Intent open = WebTestSupport.fromMenu(browser, R.id.action_view_bookmarks);
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class, open).setup().get();
        bookmarks.createFolder("Work");
        // A count of 2 means one folder already sits under parent 1 alongside the new "Work".
        WebTestSupport.await(() -> store.getAllFolders(1).size() == 2);
        BookMarkDbEntry found = null;
        // Keeps the last folder titled "Work"; if none matched, work stays null.
        for (BookMarkDbEntry f : store.getAllFolders(1)) if ("Work".equals(f.mTitle)) found = f;
        // A final copy so the await lambdas below can capture it.
        final BookMarkDbEntry work = found;

        // Arguments are title, URL, target folder id and the bookmark's id; moving it out of
        // parent 1 is why the wait expects that level to be empty.
        bookmarks.editBookmark("Page", "http://localhost:8080/page2.html", work.mId, page.mId);
        WebTestSupport.await(() -> store.getAllBookmarks(1).isEmpty());
        assertEquals("http://localhost:8080/page2.html", store.getAllBookmarks(work.mId).get(0).mUrl);

        // Renaming keeps the folder's id, so the same work.mId is looked up to see the new title.
        bookmarks.renameFolder("Projects", work);
        WebTestSupport.await(() -> "Projects".equals(store.getFolderDetails(work.mId).mTitle));

        // The folder opens in the list, and its bookmark opens in the browser (on a host that no
        // firewall of the policy covers).
        ListFragment list = (ListFragment) bookmarks.getFragmentManager().findFragmentById(R.id.filelist);
        // Only the folder is left at the top level once the bookmark has moved into it.
        WebTestSupport.await(() -> list.getListAdapter().getCount() == 1);
        // Clicking the folder row shows its contents, so the next lookup finds "Page" in the same
        // list.
        row(list, "Projects").findViewById(R.id.lay_list_item).performClick();
        row(list, "Page").findViewById(R.id.lay_list_item).performClick();
        // Delivers the bookmarks screen's result to the browser, which loads the chosen URL in tab
        // 0.
        shadowOf(browser).receiveResult(open, Activity.RESULT_OK, shadowOf(bookmarks).getResultIntent());
        assertEquals("http://localhost:8080/page2.html", WebTestSupport.lastLoaded(0));

        // A rename or edit dialog that was open when the process died shows its entry again.
        ActivityController<BookmarksActivity> again = Robolectric.buildActivity(BookmarksActivity.class, open).setup();
        ListFragment rows = (ListFragment) again.get().getFragmentManager().findFragmentById(R.id.filelist);
        WebTestSupport.await(() -> rows.getListAdapter().getCount() == 1);
        // A long click on a folder row is expected to show the dialog tagged "Rename_Dialog".
        row(rows, "Projects").findViewById(R.id.lay_list_item).performLongClick();
        // Runs pending main-thread work so the dialog fragment is attached before the activity is
        // recreated.
        ShadowLooper.idleMainLooper();
        // With the static field cleared, the recreated dialog can show "Projects" only by
        // restoring the entry from its saved state.
        RenameFolderDialog.mFolderDetails = null;
        again.recreate();
        assertEquals("Projects", dialogText(again.get(), "Rename_Dialog", R.id.bookmark_title));

        ListFragment inFolder = (ListFragment) again.get().getFragmentManager().findFragmentById(R.id.filelist);
        // After recreation the adapter can be null for a moment, hence the null check before
        // counting rows.
        WebTestSupport.await(() -> inFolder.getListAdapter() != null && inFolder.getListAdapter().getCount() == 1);
        row(inFolder, "Projects").findViewById(R.id.lay_list_item).performClick();
        // Waits until row 0 holds the "Page" entry, meaning the list has switched to the folder's
        // contents.
        WebTestSupport.await(() -> "Page".equals(((BookMarkDbEntry) inFolder.getListAdapter().getView(0, null, inFolder.getListView())
                .findViewById(R.id.lay_list_item).getTag()).mTitle));
        row(inFolder, "Page").findViewById(R.id.lay_list_item).performLongClick();
        WebTestSupport.await(() -> again.get().getFragmentManager().findFragmentByTag("Edit_Bookmark_Dialog") != null);
        // Both static fields of the edit dialog are cleared, so the URL checked below must come
        // from saved state.
        EditBookmarkDialog.mFolderDetails = null;
        EditBookmarkDialog.mBookMarkDetails = null;
        again.recreate();
        assertEquals("http://localhost:8080/page2.html", dialogText(again.get(), "Edit_Bookmark_Dialog", R.id.bookmark_url));
    }

    /**
     * Reads the text of one EditText in the dialog fragment with the given tag; a missing fragment
     * ends in a NullPointerException.
     */
    private static String dialogText(Activity activity, String tag, int field) {
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return ((EditText) dialog.getDialog().findViewById(field)).getText().toString();
    }

    /**
     * Builds each row afresh from the adapter, with no convert view, and matches the title of the
     * entry tagged on its lay_list_item view; the first match wins, and no match fails with the
     * title as message.
     */
    private static View row(ListFragment list, String title) {
        ListAdapter rows = list.getListAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, list.getListView());
            if (title.equals(((BookMarkDbEntry) row.findViewById(R.id.lay_list_item).getTag()).mTitle)) return row;
        }
        throw new AssertionError(title);
    }

    @Test
    public void checkedBookmarksMoveToAFolderAndAreDeleted() throws Exception {
        // Two bookmarks and a folder are written straight into the store under parent id 1.
        store.insertBookMark("A", "http://127.0.0.1:8080/a", 1, 0);
        store.insertBookMark("B", "http://127.0.0.1:8080/b", 1, 0);
        store.createFolder("Work", 1, 0);
        // Stays 0 if no folder titled "Work" is found.
        int folder = 0;
        for (BookMarkDbEntry f : store.getAllFolders(1)) if ("Work".equals(f.mTitle)) folder = f.mId;
        final int work = folder;
        BookmarksActivity bookmarks = Robolectric.buildActivity(BookmarksActivity.class,
                new Intent(app, BookmarksActivity.class).putExtra("SCREEN_ID", 0)).setup().get();
        ListFragment list = (ListFragment) bookmarks.getFragmentManager().findFragmentById(R.id.filelist);
        // Built over the screen's own adapter so the test can fire action-mode menu items
        // directly, passing the activity's static mActionMode.
        ActionModeCallback actions = new ActionModeCallback(bookmarks, (BookmarkListAdapter) list.getListAdapter());

        // Tick both bookmarks, move them, pick the folder in the folder screen.
        row(list, "A").findViewById(R.id.select_bookmark_checkbox).performClick();
        row(list, "B").findViewById(R.id.select_bookmark_checkbox).performClick();
        // Moving starts a folder-picker screen for a result; its intent is taken from the shadow
        // and used to build that screen.
        actions.onActionItemClicked(BookmarksActivity.mActionMode, new RoboMenuItem(R.id.action_move));
        Intent move = shadowOf(bookmarks).getNextStartedActivityForResult().intent;
        BookmarksActivity picker = Robolectric.buildActivity(BookmarksActivity.class, move).setup().get();
        ListFragment folders = (ListFragment) picker.getFragmentManager().findFragmentById(R.id.filelist);
        WebTestSupport.await(() -> folders.getListAdapter() != null);
        row(folders, "Work").findViewById(R.id.lay_list_item).performClick();
        // Confirming in the picker sets its result intent, which is then handed back to the first
        // screen.
        picker.onOptionsItemSelected(new RoboMenuItem(R.id.action_move_folder_select));
        shadowOf(bookmarks).receiveResult(move, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        WebTestSupport.await(() -> store.getAllBookmarks(work).size() == 2);
        assertEquals(2, store.getAllBookmarks(work).size());

        // Tick the folder and delete it with its bookmarks.
        row(list, "Work").findViewById(R.id.select_bookmark_checkbox).performClick();
        actions.onActionItemClicked(BookmarksActivity.mActionMode, new RoboMenuItem(R.id.action_delete));
        // Lets the delete confirmation dialog appear before its positive button is pressed.
        ShadowLooper.idleMainLooper();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        WebTestSupport.await(() -> store.getAllBookmarks(work).isEmpty());
        assertTrue(store.getAllBookmarks(work).isEmpty());
        // For a deleted folder the lookup still returns an entry, but with a null title.
        assertEquals(null, store.getFolderDetails(work).mTitle);
    }
}
