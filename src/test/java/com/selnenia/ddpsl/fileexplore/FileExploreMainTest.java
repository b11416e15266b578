/*
 * Robolectric tests of the local file explorer: browsing, sorting and filtering, search, create,
 * rename and delete, zip and unzip, copy and move through the folder picker, picking files for
 * other screens, opening in viewers, export, settings and camera capture. setUp resets the SDK and
 * file manager singletons and FileProvider's cached roots and signs in unlocked. It then writes a
 * documents folder holding a reports subfolder, big.txt and a.pdf under the root, and the tests
 * read these. Files go through the SDK's protected streams (write, read). settle, started and
 * pickFolder run the main looper between UI steps. Each test stores its policy flags
 * (allowReading, setRootEncryption) before it builds the screens that read them.
 */
package com.selnenia.ddpsl.fileexplore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.os.Looper;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.PolicyTestSupport;
import com.selnenia.ddgmobilesdk.SdkTestSupport;
import com.selnenia.ddpsl.R;
import com.selnenia.ddpsl.fileexplore.fragment.FileDataFragment;
import com.selnenia.ddpsl.fileexplore.fragment.FileInfoFragment;
import com.selnenia.ddpsl.fileexplore.model.FilterMenuItems;
import com.selnenia.ddpsl.fileexplore.model.SortMenuItems;
import com.selnenia.ddpsl.fileexplore.model.UIConfiguration;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import com.selnenia.ddpsl.fileexplore.activity.FileSearchActivity;
import com.selnenia.ddpsl.fileexplore.activity.FileSelectionActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The file explorer's main screen over the local tree, opened as the app opens it after sign-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileExploreMainTest {
    /**
     * The Robolectric application for this test, used as Context and to resolve started intents
     * through its package manager.
     */
    private Application mApp;
    /**
     * The file manager's root path, read after sign-in; every fixture path is built under it.
     */
    private String mRoot;

    /** Stores a policy value as the policy server would send it. */
    void setPolicy(String guid, boolean on) {
        // allowReading and setRootEncryption both go through here, keyed by the policy's key
        // string or a guid.
        PolicyTestSupport.storePolicy(guid, on);
    }

    /**
     * This host has an su binary: the policy lets the SDK read files on it; and no geolocation
     * audit, which would ask the device for a location first.
     */
    void allowReading() throws Exception {
        setPolicy(com.selnenia.ddgmobilesdk.DdgMobilePolicy.ALLOW_JAILBREAK.getKey(), true);
        setPolicy("CF4E4706-33DF-489E-9A56-B3DC74A55FC3", false);
    }

    /**
     * Asserts that DdgMobilePolicy reads the flag back, so a test fails here, before any screen,
     * if the stored value is not picked up.
     */
    void setRootEncryption(boolean on) throws Exception {
        setPolicy(com.selnenia.ddgmobilesdk.DdgMobilePolicy.ROOT_ENCRYPTION.getKey(), on);
        assertEquals(on, com.selnenia.ddgmobilesdk.DdgMobilePolicy.getRootEncryption());
    }

    @Before
    public void setUp() throws Exception {
        // The order matters: the SDK and file manager singletons are reset before sign-in, and
        // getRootPath is asked only after signInUnlocked.
        SdkTestSupport.reset();
        SdkTestSupport.clear(SLFileMgr.class, "SLFileMgr_instance");
        mApp = RuntimeEnvironment.getApplication();
        // set by the cloud screens of an earlier test in this JVM
        FileExploreMain.sNavigateToRoot = false;
        // FileProvider keeps its roots for the process: they are read anew for this test's device
        Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        // re-authentication gates (zip, copy) pass; the container keys are in memory, as after unlock
        SdkTestSupport.signInUnlocked(mApp, "user");
        // After the clear above, getInstance(mApp) builds the manager anew with this test's
        // application.
        mRoot = SLFileMgr.getInstance(mApp).getRootPath();
        new File(mRoot + "/documents/reports").mkdirs();
        // big.txt holds 40 characters and a.pdf 4, so big.txt sorts ahead of a.pdf by size and the
        // PDF filter keeps only a.pdf.
        write(mRoot + "/documents/big.txt", "0123456789012345678901234567890123456789");
        write(mRoot + "/documents/a.pdf", "%PDF");
    }

    /** Files in the container are kept through its protected streams. */
    static void write(String path, String text) throws Exception {
        // try-with-resources closes the container stream, so the whole text is written before any
        // reader opens the file.
        try (java.io.OutputStream out = new com.selnenia.ddgmobilesdk.DgFileOutputStream(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static String read(String path) throws Exception {
        try (java.io.InputStream in = new com.selnenia.ddgmobilesdk.DgFileInputStream(path)) {
            // Reads the whole protected stream and decodes it as UTF-8, the charset that write
            // uses.
            return new String(org.apache.commons.io.IOUtils.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /** Runs the listing thread and the UI thread until the list settles. */
    static FileDataFragment settle(FileExploreMain main) throws Exception {
        // 50 rounds of idling with a 20 ms sleep each give background listing work about one
        // second to post its results to the main looper.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A null screen only runs the loops, as pickFolder and rows do; otherwise the list
        // fragment is found by its "file_data" tag.
        return main == null ? null : (FileDataFragment) main.getFragmentManager().findFragmentByTag("file_data");
    }

    /** The next activity the screen started, waiting for background work (bounded). */
    static Intent started(android.app.Activity activity) throws Exception {
        // Up to 100 rounds of 50 ms, about five seconds, idling the looper before each check; it
        // returns null if nothing was started, and the caller fails when it uses the result.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        return null;
    }

    static List<String> names(List<SLFile> files) {
        List<String> out = new ArrayList<>();
        for (SLFile f : files) {
            out.add(f.getName());
        }
        return out;
    }

    /**
     * Matches the exact name; the error lists the names that were shown instead.
     */
    static SLFile named(FileDataFragment fragment, String name) {
        for (SLFile f : fragment.getItems()) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new AssertionError(name + " not listed in " + names(fragment.getItems()));
    }

    @Test
    public void browsesAsListAndGridSortsFiltersAndShowsInfo() throws Exception {
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class).setup().get();
        FileDataFragment list = settle(main);
        // containsAll allows other entries beside the three expected folders.
        assertTrue(names(list.getItems()).containsAll(List.of("documents", "downloads", "photos")));

        main.onFolderClicked(named(list, "documents"));
        list = settle(main);
        // folders first, then the files by name
        assertEquals(List.of("reports", "a.pdf", "big.txt"), names(list.getItems()));

        // List mode gives one column; the menu's view-mode toggle switches to grid with two.
        assertEquals(1, list.mAdapter.getUiSpanCount());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.fm_menu_view_mode));
        assertEquals(UIConfiguration.ViewMode.GRID_VIEW, UIConfiguration.getViewMode());
        assertEquals(2, list.mAdapter.getUiSpanCount());
        // The view mode lives in UIConfiguration through static calls rather than in the screen,
        // so it is switched back here.
        UIConfiguration.toggleViewMode();

        main.onSortItemClick(SortMenuItems.SORT_BY_SIZE);
        list = settle(main);
        List<String> bySize = names(list.getItems());
        // Only relative positions are compared: big.txt (40 bytes) must come before a.pdf (4
        // bytes); the folder's place is not checked.
        assertTrue(bySize.toString(), bySize.indexOf("big.txt") < bySize.indexOf("a.pdf"));

        // The item is marked selected before the click handler runs, as the menu would mark it;
        // clearing it and clicking again below brings back all entries.
        FilterMenuItems.FILTER_PDF.setSelected(true);
        main.onFilterItemClick(FilterMenuItems.FILTER_PDF);
        list = settle(main);
        assertEquals(List.of("a.pdf"), names(list.mAdapter.getAllFiles()));
        FilterMenuItems.FILTER_PDF.setSelected(false);
        main.onFilterItemClick(FilterMenuItems.FILTER_PDF);
        list = settle(main);
        // Three entries again: reports, a.pdf and big.txt.
        assertEquals(3, list.mAdapter.getAllFiles().size());

        main.onFileInfoClicked(named(list, "a.pdf"));
        settle(main);
        // The info fragment is found by its "file_info" tag after settle has let it commit.
        FileInfoFragment info = (FileInfoFragment) main.getFragmentManager().findFragmentByTag("file_info");
        assertEquals("a.pdf", ((TextView) info.getView().findViewById(R.id.filename)).getText().toString());

        // Back leaves documents for the root, where documents is listed again.
        main.onBackPressed();
        list = settle(main);
        assertTrue(names(list.getItems()).contains("documents"));
    }

    /** Types into the latest dialog's name field and confirms it. */
    static void answer(FileExploreMain main, String name) throws Exception {
        // Used for both create and rename; the latest dialog must contain the R.id.file_edt_dialog
        // field.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.file_edt_dialog)).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(main);
    }

    @Test
    public void searchesTheTreeByName() throws Exception {
        Intent intent = new Intent(mApp, FileSearchActivity.class).putExtra("path", mRoot);
        FileSearchActivity search = Robolectric.buildActivity(FileSearchActivity.class, intent).setup().get();
        FileDataFragment list = settle(search);
        // Each query replaces the adapter's result, so after "rep" only the reports folder is
        // shown.
        search.updateSearchResult("big");
        assertEquals(List.of("big.txt"), names(list.mAdapter.getAllFiles()));
        search.updateSearchResult("rep");
        assertEquals(List.of("reports"), names(list.mAdapter.getAllFiles()));
    }

    @Test
    public void createsRenamesAndDeletes() throws Exception {
        Intent intent = new Intent(mApp, FileExploreMain.class).putExtra("path", mRoot + "/documents");
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class, intent).setup().get();
        settle(main);

        main.onOptionsItemSelected(new RoboMenuItem(R.id.fm_menu_create));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(4); // folder
        answer(main, "minutes");
        // The disk is checked first, then the refreshed list.
        assertTrue(new File(mRoot + "/documents/minutes").isDirectory());
        FileDataFragment list = settle(main);
        assertTrue(names(list.getItems()).contains("minutes"));

        main.onFileSelectionOverlayItemClick(R.id.action_rename, List.of(named(list, "big.txt")));
        // The typed name keeps the file's extension: "large" renames big.txt to large.txt.
        answer(main, "large");
        assertTrue(new File(mRoot + "/documents/large.txt").isFile());
        assertTrue(!new File(mRoot + "/documents/big.txt").exists());

        list = settle(main);
        // One selection holds a file and a folder; the confirmation dialog deletes both.
        main.onFileSelectionOverlayItemClick(R.id.item_delete, List.of(named(list, "large.txt"), named(list, "minutes")));
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        list = settle(main);
        // reports and a.pdf remain, the folder first as when browsing.
        assertEquals(List.of("reports", "a.pdf"), names(list.getItems()));
    }

    @Test
    public void zipsAndUnzips() throws Exception {
        Intent intent = new Intent(mApp, FileExploreMain.class).putExtra("path", mRoot + "/documents");
        // Turned off before the screen is built; the asserts expect the plain names bundle.zip and
        // bundle/big.txt.
        setRootEncryption(false);
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class, intent).setup().get();
        FileDataFragment list = settle(main);

        main.onFileSelectionOverlayItemClick(R.id.file_action_zip, List.of(named(list, "big.txt"), named(list, "a.pdf")));
        settle(main);
        // The name prompt is a DialogFragment tagged with the canonical name of
        // CMAlertDialogFragment.
        android.app.DialogFragment nameDialog = (android.app.DialogFragment) main.getFragmentManager()
                .findFragmentByTag(com.selnenia.ddpsl.controls.CMAlertDialogFragment.class.getCanonicalName());
        ((EditText) nameDialog.getView().findViewById(R.id.sl_alert_edit_text)).setText("bundle");
        // The name "bundle" yields bundle.zip.
        nameDialog.getView().findViewById(R.id.okButton).performClick();
        list = settle(main);
        assertTrue(names(list.getItems()).toString(), names(list.getItems()).contains("bundle.zip"));
        try (java.util.zip.ZipInputStream zip = new java.util.zip.ZipInputStream(
                new com.selnenia.ddgmobilesdk.DgFileInputStream(mRoot + "/documents/bundle.zip"))) {
            // Entries follow the selection order: big.txt, then a.pdf.
            assertEquals("big.txt", zip.getNextEntry().getName());
            assertEquals("a.pdf", zip.getNextEntry().getName());
        }

        // Reading is allowed before the archive is opened, and opening it unzips into a bundle
        // folder beside it.
        allowReading();
        main.onFilenameClicked(named(list, "bundle.zip"));
        list = settle(main);
        assertTrue(names(list.getItems()).toString(), names(list.getItems()).contains("bundle"));
        // Both sides go through read, so the unzipped copy must decrypt to the same text as the
        // source.
        assertEquals(read(mRoot + "/documents/big.txt"), read(mRoot + "/documents/bundle/big.txt"));
    }

    @Test
    public void copiesAndMovesThroughTheFolderPicker() throws Exception {
        // With root encryption on, copies entering the root gain a .xen suffix (see
        // protectsWhatEntersTheRootAsThePolicySets); these asserts expect plain names.
        setRootEncryption(false);
        Intent intent = new Intent(mApp, FileExploreMain.class).putExtra("path", mRoot + "/documents");
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class, intent).setup().get();
        FileDataFragment list = settle(main);

        main.onFileSelectionOverlayItemClick(R.id.item_copy, List.of(named(list, "big.txt")));
        pickFolder(main, "downloads");
        assertEquals(read(mRoot + "/documents/big.txt"), read(mRoot + "/downloads/big.txt"));

        // The list is settled again so that named finds a.pdf in the current listing.
        list = settle(main);
        main.onFileSelectionOverlayItemClick(R.id.item_move, List.of(named(list, "a.pdf")));
        pickFolder(main, "photos");
        assertEquals("%PDF", read(mRoot + "/photos/a.pdf"));
        // The move removes the source, unlike the copy above.
        assertTrue(!new File(mRoot + "/documents/a.pdf").exists());
    }

    /** In the folder picker that the screen opened, opens the named folder and selects it. */
    static void pickFolder(android.app.Activity caller, String folder) throws Exception {
        Intent pick = shadowOf(caller).getNextStartedActivity();
        // new Intent(pick) gives the picker its own copy of the started intent, and pick stays as
        // the request that receiveResult answers below.
        FileSelectionActivity picker = Robolectric.buildActivity(FileSelectionActivity.class, new Intent(pick)).setup().get();
        tap(picker, folder);
        // The positive button confirms the folder that the tap just opened.
        picker.findViewById(R.id.positive_btn_alert).performClick();
        // the explorer hears of the pick through the picker's callback, other screens by its result
        if (!(caller instanceof FileExploreMain)) {
            // Hands the picker's result code and intent to the caller, as the platform does when
            // the picker finishes.
            shadowOf(caller).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        }
        // settle(null) only runs the loops, since the caller need not be an explorer with a list.
        settle(null);
    }

    /** The names that a picker's list offers, once it is loaded. */
    static List<String> rows(FileSelectionActivity picker) throws Exception {
        // The loops run first so that the list adapter is filled before it is read.
        settle(null);
        android.widget.ListAdapter rows = ((android.widget.ListView) picker.findViewById(R.id.foldersList)).getAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each row is an SLFile, and its name is what tap matches.
            out.add(((SLFile) rows.getItem(i)).getName());
        }
        return out;
    }

    /** Taps the named row of a picker's list. */
    static void tap(FileSelectionActivity picker, String name) throws Exception {
        int row = rows(picker).indexOf(name);
        // indexOf gives -1 for a missing name, which this assert reports as not offered.
        assertTrue(name + " not offered", row >= 0);
        shadowOf((android.widget.ListView) picker.findViewById(R.id.foldersList)).performItemClick(row);
        settle(null);
    }

    /** A PNG in the container, as the gallery or camera leaves it. */
    static byte[] png() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A 40 by 30 blank RGB image encoded as PNG by the JVM's ImageIO, so the bytes decode as a
        // real image later in the test.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void picksAFileForTheBrowserAndAnImageForTheEditor() throws Exception {
        allowReading();
        // the browser's file upload starts the picker, which returns the path under the root
        android.app.Activity browser = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        com.selnenia.ddpsl.app.SLAppLauncher.getInstance(browser).pickFile(browser, com.selnenia.ddpsl.web.activities.BrowserActivity.FILE_CHOOSER_REQUEST_CODE);
        Intent pick = shadowOf(browser).getNextStartedActivity();
        // Resolving through the package manager checks that the manifest routes the started intent
        // to FileSelectionActivity.
        assertEquals(FileSelectionActivity.class.getName(), mApp.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
        FileSelectionActivity picker = Robolectric.buildActivity(FileSelectionActivity.class, pick).setup().get();
        tap(picker, "documents");
        tap(picker, "big.txt");
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The result path is relative to the root: "/documents/big.txt".
        assertEquals("/documents/big.txt", shadowOf(picker).getResultIntent().getStringExtra("extra_filename"));

        // the editor's "insert image": from the file manager, which lists images only
        try (java.io.OutputStream out = new com.selnenia.ddgmobilesdk.DgFileOutputStream(mRoot + "/photos/shot.png")) {
            // The PNG goes through the protected stream like the other container files.
            out.write(png());
        }
        // A non-image sits in the same folder so the picker's list can be checked to hold shot.png
        // only.
        write(mRoot + "/photos/notes.txt", "not an image");
        PickImageActivity image = Robolectric.buildActivity(PickImageActivity.class).setup().get();
        // Item 1 of the source dialog takes the file manager; item 0, used below, takes the
        // gallery.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        pick = shadowOf(image).getNextStartedActivity();
        picker = Robolectric.buildActivity(FileSelectionActivity.class, new Intent(pick)).setup().get();
        tap(picker, "photos");
        assertEquals(List.of("shot.png"), rows(picker));
        // Cleared before the pick, so the Bitmap check below proves that this pick stored it.
        com.privenex.sdk.SdkInterface.sObject = null;
        tap(picker, "shot.png");
        // PickImageActivity is not an explorer, so the picker's result is handed back by hand.
        shadowOf(image).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(image).getResultCode());
        assertEquals("/photos/shot.png", shadowOf(image).getResultIntent().getStringExtra("extra_filename"));
        assertTrue(com.privenex.sdk.SdkInterface.sObject instanceof android.graphics.Bitmap);

        // or from the gallery, which names a file on the device
        shadowOf(mApp).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File shared = new File(mApp.getExternalCacheDir(), "gallery.png");
        java.nio.file.Files.write(shared.toPath(), png());
        image = Robolectric.buildActivity(PickImageActivity.class).setup().get();
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        Intent gallery = shadowOf(image).getNextStartedActivity();
        com.privenex.sdk.SdkInterface.sObject = null;
        // The gallery answers with a file Uri, and the result then carries the device path rather
        // than a root-relative one.
        shadowOf(image).receiveResult(gallery, android.app.Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(shared)));
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(image).getResultCode());
        assertEquals(shared.getPath(), shadowOf(image).getResultIntent().getStringExtra("extra_filename"));
        assertTrue(com.privenex.sdk.SdkInterface.sObject instanceof android.graphics.Bitmap);
    }

    @Test
    public void savesAsIntoTheFolderPicked() throws Exception {
        // With protection on, the result's key_is_protected flag is expected to be true.
        setRootEncryption(true);
        // as the document engine's SavePathActivity asks for it
        Intent save = new Intent("com.selnenia.ddgmobilesdk.polaris.action.PICK_FOLDER")
                .putExtra("key_polaris_action", com.privenex.sdk.IUserCustomActivity.CUSTOM_TYPE.SAVEAS.ordinal())
                .putExtra("key_file_path", mRoot + "/documents/big.txt");
        // The action must resolve through the manifest to PickFolderActivity.
        assertEquals(PickFolderActivity.class.getName(), mApp.getPackageManager().resolveActivity(save, 0).activityInfo.name);
        PickFolderActivity saveAs = Robolectric.buildActivity(PickFolderActivity.class, save).setup().get();
        // Running the loops shows the save-as dialog, which is then the latest dialog.
        settle(null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputFileName)).setText("minutes");
        // The choose-folder button starts the picker from saveAs, and pickFolder then answers it
        // with a result.
        dialog.findViewById(R.id.choosefolder).performClick();
        // the picker opens where the document is
        pickFolder(saveAs, "reports");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(saveAs).getResultCode());
        Intent result = shadowOf(saveAs).getResultIntent();
        // The typed name takes the document's .txt extension: "minutes" in reports gives the
        // root-relative "/documents/reports/minutes.txt", while key_new_file holds the full path.
        assertEquals("/documents/reports/minutes.txt", result.getStringExtra("extra_filename"));
        assertEquals(mRoot + "/documents/reports/minutes.txt", result.getStringExtra("key_new_file"));
        // the root's protection, which the editor saves with
        assertEquals(true, result.getBooleanExtra("key_is_protected", false));
    }

    @Test
    public void protectsWhatEntersTheRootAsThePolicySets() throws Exception {
        setRootEncryption(true);
        Intent intent = new Intent(mApp, FileExploreMain.class).putExtra("path", mRoot + "/documents");
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class, intent).setup().get();
        FileDataFragment list = settle(main);

        main.onFileSelectionOverlayItemClick(R.id.item_copy, List.of(named(list, "big.txt")));
        pickFolder(main, "downloads");
        // With protection on, the copied big.txt appears as big.txt.xen.
        assertTrue(new File(mRoot + "/downloads/big.txt.xen").isFile());
        // No plain copy is written beside the protected one.
        assertTrue(!new File(mRoot + "/downloads/big.txt").exists());
    }

    @Test
    public void opensAFileToViewAndMarksFavourites() throws Exception {
        allowReading();
        Intent intent = new Intent(mApp, FileExploreMain.class).putExtra("path", mRoot + "/documents");
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class, intent).setup().get();
        FileDataFragment list = settle(main);

        main.onFilenameClicked(named(list, "a.pdf"));
        settle(main);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals("com.selnenia.ddgmobilesdk.ui.PolarisViewActivity", view.getComponent().getClassName());
        // Only the ending is checked: the path extra must end with the file's place in the tree.
        assertTrue(view.getStringExtra("polaris_view_file_path").endsWith("/documents/a.pdf"));

        main.onFileSelectionOverlayItemClick(R.id.file_action_favorite, List.of(named(list, "a.pdf")));
        list = settle(main);
        // The refreshed list marks a.pdf as a favourite.
        assertTrue(named(list, "a.pdf").isFavorite());
        FilterMenuItems.FILTER_FAVORITE.setSelected(true);
        main.onFilterItemClick(FilterMenuItems.FILTER_FAVORITE);
        list = settle(main);
        assertEquals(List.of("a.pdf"), names(list.mAdapter.getAllFiles()));
        // FILTER_FAVORITE is a static constant whose selection would carry into later tests, so it
        // is cleared.
        FilterMenuItems.FILTER_FAVORITE.setSelected(false);
    }

    @Test
    public void opensAnHtmlFileDecryptedInTheBrowser() throws Exception {
        allowReading();
        write(mRoot + "/documents/page.html", "<p>minutes</p>");
        Intent intent = new Intent(mApp, FileExploreMain.class).putExtra("path", mRoot + "/documents");
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class, intent).setup().get();

        main.onFilenameClicked(named(settle(main), "page.html"));
        // started polls, since the browser intent is started only after the screen's work on the
        // file.
        Intent open = started(main);
        assertEquals(com.selnenia.ddpsl.web.activities.BrowserActivity.class.getName(),
                mApp.getPackageManager().resolveActivity(open, 0).activityInfo.name);
        // The data Uri is read through the content resolver and must give the text written above,
        // so the browser receives the decrypted content.
        assertEquals("<p>minutes</p>", provided(open.getData()));
    }

    /**
     * The text of a file that the app's FileProvider hands out. The stream is left open: closing a
     * provider's stream fails on this JVM (the host reaches into java.io, which is not opened).
     */
    String provided(android.net.Uri uri) throws Exception {
        return new String(org.apache.commons.io.IOUtils.toByteArray(mApp.getContentResolver().openInputStream(uri)), StandardCharsets.UTF_8);
    }

    /**
     * Allows the storage access that the screen asked for, as the platform answers: the request's
     * own result, handed back to the activity.
     */
    void allowRequested(android.app.Activity activity) {
        // Idles first so the permission request has been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent request = shadowOf(activity).getNextStartedActivity();
        // The permission request appears as a started intent with the platform's request action
        // and its names extra.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        assertEquals(List.of(android.Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(names));
        shadowOf(mApp).grantPermissions(names);
        // An int array of zeros means each permission is answered as granted, since
        // PERMISSION_GRANTED is 0.
        shadowOf(activity).receiveResult(request, android.app.Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
    }

    @Test
    public void playsAVideoAndASongInTheMediaViewer() throws Exception {
        allowReading();
        write(mRoot + "/documents/clip.mp4", "moving pictures");
        write(mRoot + "/documents/song.mp3", "a tune");
        Intent intent = new Intent(mApp, FileExploreMain.class).putExtra("path", mRoot + "/documents");
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class, intent).setup().get();
        FileDataFragment list = settle(main);

        // Each pair is a file name and the text written to it.
        for (String[] file : new String[][]{{"clip.mp4", "moving pictures"}, {"song.mp3", "a tune"}}) {
            main.onFilenameClicked(named(list, file[0]));
            if (file[0].endsWith(".mp4")) {
                // asked once; the answer opens the video with no second tap
                allowRequested(main);
            }
            Intent play = started(main);
            String viewer = mApp.getPackageManager().resolveActivity(play, 0).activityInfo.name;
            assertEquals(com.selnenia.ddpsl.activities.MediaViewActivity.class.getName(), viewer);
            android.app.Activity media = Robolectric.buildActivity(com.selnenia.ddpsl.activities.MediaViewActivity.class,
                    play.setClassName(mApp, viewer)).setup().get();
            assertEquals(file[0], ((androidx.appcompat.app.AppCompatActivity) media).getSupportActionBar().getTitle());
            android.widget.VideoView video = (android.widget.VideoView)
                    ((android.view.ViewGroup) media.findViewById(R.id.ka_apps_content)).getChildAt(0);
            // The view is in the START state on creation, for the song as well as the video, since
            // both open in the same viewer.
            assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
            // The video URI is read back through the provider and must give the original text.
            assertEquals(file[1], provided(android.net.Uri.parse(shadowOf(video).getVideoURIString())));
        }
    }

    @Test
    public void exportsAPlainCopyThroughTheFileProvider() throws Exception {
        allowReading();
        // with the root protected, the shared copy would be protected as well
        setRootEncryption(false);
        shadowOf(mApp).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // SLFileMgr keeps the shared storage path from the first test of this JVM: this test's
        // device is given that same shared storage
        Field external = SLFileMgr.class.getDeclaredField("EXTERNAL_DIR");
        external.setAccessible(true);
        File sdcard = new File((String) external.get(null));
        sdcard.mkdirs();
        // Points this test's Environment at that same directory, so the provider's external root
        // and SLFileMgr's path agree.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageDirectory(sdcard.toPath());
        Intent intent = new Intent(mApp, FileExploreMain.class).putExtra("path", mRoot + "/documents");
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class, intent).setup().get();
        FileDataFragment list = settle(main);

        // An export from the info actions starts a chooser that wraps a SEND intent.
        main.onFileInfoActionClicked(R.string.action_export, List.of(named(list, "big.txt")));
        Intent chooser = started(main);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // A .txt file is sent as text/plain.
        assertEquals("text/plain", send.getType());
        android.net.Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.selnenia.securelifecycle.fileprovider", uri.getAuthority());
        // the provider's "external" root is the shared storage
        File shared = new File(android.os.Environment.getExternalStorageDirectory(),
                uri.getPath().substring("/external/".length()));
        // The shared copy is placed under a ddg/share folder in shared storage.
        assertTrue(shared.getPath(), shared.getPath().contains("/ddg/share/"));
        // The shared file's raw bytes equal the container file's decrypted text, so the exported
        // copy is plain.
        assertEquals(read(mRoot + "/documents/big.txt"),
                new String(java.nio.file.Files.readAllBytes(shared.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void setsTheDownloadWarningAndTheRefreshFrequency() throws Exception {
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class).setup().get();
        settle(main);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.fm_menu_settings));
        FileManagerSettingsActivity settings = Robolectric.buildActivity(FileManagerSettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        android.widget.Switch warning = settings.findViewById(R.id.switch_show_warnings);
        // The warning switch starts checked, and one click stores "show_warning" as false.
        assertTrue(warning.isChecked());
        warning.performClick();
        assertEquals(false, com.selnenia.ddpsl.settings.SLSettingsMgr.getInstance(mApp).getSharedPreferences()
                .getBoolean("show_warning", true));

        settings.findViewById(R.id.refresh_icon).performClick();
        RefreshFrequencyActivity refresh = Robolectric.buildActivity(RefreshFrequencyActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        android.widget.ListView choices = refresh.findViewById(R.id.refresh_items_list);
        // WEEKLY is found by identity among the adapter's items rather than at a fixed position,
        // and its row is clicked.
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (choices.getAdapter().getItem(i) == com.selnenia.ddpsl.fileexplore.model.RefreshStateItems.WEEKLY) {
                shadowOf(choices).performItemClick(i);
            }
        }
        // The stored refresh time must equal WEEKLY's value.
        assertEquals(com.selnenia.ddpsl.fileexplore.model.RefreshStateItems.WEEKLY.getRefreshValue(),
                RefreshFrequencyActivity.getRefreshTime(mApp));
    }

    @Test
    public void createsAPhotoFromTheCamera() throws Exception {
        allowReading();
        Intent intent = new Intent(mApp, FileExploreMain.class).putExtra("path", mRoot + "/documents");
        FileExploreMain main = Robolectric.buildActivity(FileExploreMain.class, intent).setup().get();
        settle(main);

        // (a new document from the same menu: PolarisManagerTest.newDocumentIsCreatedFromTheFileExplorer)
        main.onOptionsItemSelected(new RoboMenuItem(R.id.fm_menu_create));
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(3); // photo
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1); // camera
        // Storage access is asked for and granted before the camera intent is started.
        allowRequested(main);
        Intent camera = started(main);
        assertEquals(android.provider.MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // A new FileActionsController over main gives the path that the camera output is expected
        // at.
        File shot = new File(new com.selnenia.ddpsl.fileexplore.control.FileActionsController(main).getCapturedPhotoPath());
        // Writes five bytes to that path as the camera's output.
        java.nio.file.Files.write(shot.toPath(), new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        // The result carries no data, so the screen takes the photo from the path it gave the
        // camera.
        shadowOf(main).receiveResult(camera, android.app.Activity.RESULT_OK, null);
        FileDataFragment list = settle(main);
        boolean found = false;
        for (SLFile f : list.getItems()) {
            // The imported entry's name starts with the shot's name without ".jpeg", which allows
            // a different extension or suffix.
            found |= f.getName().startsWith(shot.getName().replace(".jpeg", ""));
        }
        assertTrue(names(list.getItems()).toString(), found);
        // The captured file is gone after the import.
        assertTrue(!shot.exists());
    }

    @Test
    public void aFileIconIsRedrawnWhenItChangesAtTheSameSize() {
        com.selnenia.ddpsl.files.CustomImageView icon = new com.selnenia.ddpsl.files.CustomImageView(mApp);
        icon.setImageResource(android.R.drawable.ic_menu_add, false);
        // Clears the flag so that only the second setImageResource counts.
        shadowOf(icon).clearWasInvalidated();
        icon.setImageResource(android.R.drawable.ic_menu_delete, false);
        // The second image is set the same way as the first, and the view must still be
        // invalidated and so redrawn.
        assertTrue(shadowOf(icon).wasInvalidated());
    }
}
