/*
 * Opens, edits and saves documents through PolarisManager and PolarisViewActivity on an offline
 * on-premises session, then checks through SdkFileManager what lands on disk. Documents start as
 * plain zips and are then protected, either into a plain folder as POD files (cipher null) or,
 * after explorer(), into the container's documents folder with the container's cipher. Started
 * activities are caught through Robolectric shadows, and each picker is answered by building the
 * picking activity and passing its result back. The cipher field is state shared by several
 * helpers: explorer() sets it, and plainDocx, protectedDocx and read all choose their path by it.
 */
package com.selnenia.ddgmobilesdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selnenia.ddgmobilesdk.ui.PolarisViewActivity;
import com.selnenia.ddpsl.ddp.DDPManager;
import com.selnenia.ddpsl.fileexplore.FileExploreMain;
import com.selnenia.ddpsl.files.SLFile;
import com.selnenia.ddpsl.files.SLFileMgr;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Documents through the engine stand-in: opened, edited and saved by PolarisManager and the SDK's
 * own file layer, with the Save as picker answered as the app's folder picker answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the engine tells images by decoding them; the watermark is text drawn into a bitmap
public class PolarisManagerTest {
    private Application app;
    private Activity launcher;
    /**
     * Links the viewer hands back through handleUrl, in the order received.
     */
    private final List<String> links = new ArrayList<>();
    /**
     * Every onFileSave response, in order; the first is the first save of the test.
     */
    private final List<Response> saves = new ArrayList<>();
    /**
     * The last onError response; viewerIntent stops waiting as soon as it is set.
     */
    private Response error;
    /** The container's cipher, for the files of the explorer's folders. */
    private CipherClass cipher;

    /**
     * Records what the viewer reports back to the caller of openFile or newFile; viewWillAppear is
     * ignored.
     */
    private final OpenFileCallback callback = new OpenFileCallback() {
        public void onFileSave(Response response) { saves.add(response); }
        public void viewWillAppear() { }
        public void handleUrl(String link) { links.add(link); }
        public void onError(Response response) { error = response; }
    };

    @Before
    public void setUp() throws Exception {
        SdkTestSupport.reset();
        app = RuntimeEnvironment.getApplication();
        SdkTestSupport.signInOnPrem(app, "alice");
        // Stores the base policy set only; later calls to setPolicies store the base set again
        // with their extra pairs added.
        setPolicies();
        SdkTestSupport.goOffline(app);
        // A bare Activity launches the viewer, and viewerIntent reads the activities it starts.
        launcher = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** This machine answers the root check, and location audit or geofencing would ask for a location. */
    private void setPolicies(String... policies) throws Exception {
        // The base pairs come first in every call, so each store keeps root allowed and location
        // features off; the caller's pairs follow as key and value.
        List<String> all = new ArrayList<>(Arrays.asList(DdgMobilePolicy.ALLOW_JAILBREAK.getKey(), "true",
                DdgPolicyProvider.Policy.GEO_LOCATION_AUDIT_ENABLED.getKey(), "false",
                DdgPolicyProvider.Policy.GEO_FENCING_ENABLED.getKey(), "false"));
        all.addAll(Arrays.asList(policies));
        PolicyTestSupport.storePolicy(all.toArray());
    }

    private File plainDocx(String name, String text) throws Exception {
        // Sources go under files/plain, apart from the protected copies made from them.
        File file = new File(app.getFilesDir(), "plain/" + name);
        file.getParentFile().mkdirs();
        // After explorer() has set a cipher, the zip is written through DgFileOutputStream into
        // the container; otherwise it goes to a plain FileOutputStream.
        try (ZipOutputStream zip = new ZipOutputStream(cipher == null ? new FileOutputStream(file) : new DgFileOutputStream(file.getPath()))) {
            zip.putNextEntry(new ZipEntry("word/document.xml"));
            // The text is inserted without XML escaping, so callers pass text without markup
            // characters.
            zip.write(("<w:document><w:body><w:p><w:r><w:t>" + text + "</w:t></w:r></w:p></w:body></w:document>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private File plainFile(String name, String content) throws Exception {
        File file = new File(app.getFilesDir(), "plain/" + name);
        // FileUtils creates the missing parent folders and writes the content as UTF-8.
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
        return file;
    }

    private File protectedDocx(String text) throws Exception {
        // Without a cipher the protected copy goes to files/protected; with one, it goes to the
        // explorer's documents root.
        File dir = cipher == null ? new File(app.getFilesDir(), "protected") : new File(SLFileMgr.getInstance(app).getDocumentsRootAbsolutePath());
        dir.mkdirs();
        assertTrue(SdkFileManager.writeFile(plainDocx("report.docx", text).getPath(), dir.getPath(), cipher, true).isSuccess());
        // The copy keeps the source name, report.docx, so each call writes the same file in the
        // chosen folder.
        File file = new File(dir, "report.docx");
        // Without a cipher the copy must be a POD file; with one, it is written through the
        // container and not checked here.
        assertTrue(cipher != null || isPod(file));
        return file;
    }

    /**
     * The file explorer on its documents folder, as after sign-in and unlock: its files are kept
     * in the container, through the container's streams.
     */
    private FileExploreMain explorer() throws Exception {
        SecurityMgr.generateSecurity("1234");
        // The SLFileMgr singleton is cleared, so the instance used below is made afresh rather
        // than kept from an earlier test.
        SdkTestSupport.clear(SLFileMgr.class, "SLFileMgr_instance");
        // From here on, plainDocx, protectedDocx and read use this cipher for the rest of the
        // test.
        cipher = DDPManager.getInstance().getDgCipher();
        Intent intent = new Intent(app, FileExploreMain.class).putExtra("path", SLFileMgr.getInstance(app).getDocumentsRootAbsolutePath());
        return Robolectric.buildActivity(FileExploreMain.class, intent).setup().get();
    }

    private static boolean isPod(File file) throws Exception {
        // The try closes the stream after isPodFile has read the start of the file.
        try (InputStream in = new FileInputStream(file)) {
            return SdkUtils.isPodFile(in);
        }
    }

    private PolarisViewActivity viewer() throws Exception {
        return Robolectric.buildActivity(PolarisViewActivity.class, viewerIntent()).setup().get();
    }

    private Intent viewerIntent() throws Exception {
        return viewerIntent(launcher);
    }

    private Intent viewerIntent(Activity launcher) throws Exception {
        Intent intent = null;
        // Polls up to 500 times, sleeping 10 ms and idling the main looper each time, so it waits
        // about five seconds. It stops early once the callback reports an error, and the assert
        // then fails on that error. If nothing was started it returns null.
        for (int i = 0; i < 500 && intent == null && error == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(launcher).getNextStartedActivity();
        }
        assertNull(error);
        return intent;
    }

    private PolarisViewActivity open(File file, boolean viewOnly) throws Exception {
        // The Config tells the manager whether the file is POD; viewOnly is passed through
        // unchanged.
        PolarisManager.getInstance().openFile(launcher, callback, file.getPath(), new PolarisManager.Config(isPod(file)), viewOnly);
        return viewer();
    }

    private static View find(View view, CharSequence label, Class<?> type) {
        // Depth-first, returns the first view of the type whose text equals the label; a null
        // label matches any view of the type. The label check casts to TextView, so a label can
        // only be used with TextView types.
        if (type.isInstance(view) && (label == null || label.equals(((TextView) view).getText().toString())))
            return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label, type);
                if (found != null)
                    return found;
            }
        return null;
    }

    private static View button(Activity viewer, int label) {
        // Buttons are found inside officeview by their text from the string resource.
        return find(viewer.findViewById(R.id.officeview), viewer.getString(label), android.widget.Button.class);
    }

    private static EditText text(Activity viewer) {
        // The first EditText in officeview holds the document text.
        return (EditText) find(viewer.findViewById(R.id.officeview), null, EditText.class);
    }

    /** Taps the button, and answers the folder picker that SavePathActivity starts with the given file. */
    private void saveThroughPicker(PolarisViewActivity viewer, int label, File picked) {
        button(viewer, label).performClick();
        // The viewer's first start-for-result is the save request; SavePathActivity is built from
        // a copy of it.
        Intent pickParent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        ActivityController<SavePathActivity> savePath = Robolectric.buildActivity(SavePathActivity.class, new Intent(pickParent)).setup();
        Intent pickFolder = shadowOf(savePath.get()).getNextStartedActivity();
        assertEquals("com.selnenia.ddgmobilesdk.polaris.action.PICK_FOLDER", pickFolder.getAction());
        // The folder picker is answered with the chosen path and marked protected.
        shadowOf(savePath.get()).receiveResult(pickFolder, Activity.RESULT_OK,
                new Intent().putExtra("key_new_file", picked.getPath()).putExtra("key_is_protected", true));
        // SavePathActivity's result code and intent are passed back to the viewer as the answer to
        // its request.
        shadowOf(viewer).receiveResult(pickParent, shadowOf(savePath.get()).getResultCode(), shadowOf(savePath.get()).getResultIntent());
        // Clears the queue so that later getNextStartedActivity checks see only new starts.
        shadowOf(viewer).clearNextStartedActivities();
    }

    /** The document as the SDK decrypts it. */
    private byte[] read(File file) throws Exception {
        Response response = SdkFileManager.readFile(file.getPath(), cipher);
        assertTrue(response.isSuccess());
        // The descriptor's stream yields the decrypted bytes.
        return IOUtils.toByteArray(((SdkFileDescriptor) response.getResponseData()).getInputStream());
    }

    private String documentXml(File file) throws Exception {
        ZipInputStream zip = new ZipInputStream(new java.io.ByteArrayInputStream(read(file)));
        // Scans the decrypted zip for word/document.xml; returns null when the entry is absent.
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
            if (entry.getName().equals("word/document.xml"))
                return IOUtils.toString(zip, StandardCharsets.UTF_8);
        return null;
    }

    @Test
    public void editedDocumentIsSavedProtectedWithAuditAndSavedAsAndExportedThroughThePicker() throws Exception {
        File doc = protectedDocx("first draft");
        PolarisViewActivity viewer = open(doc, false);
        assertEquals("first draft", text(viewer).getText().toString());
        // No foreground means no watermark without the policy, unlike the view-only test.
        assertNull(viewer.findViewById(R.id.officeview).getForeground());

        text(viewer).setText("second draft");
        // a document opened from its file is saved back to it, without the picker
        button(viewer, R.string.officeview_save).performClick();
        // Nothing was started, so the save went straight back to the opened file.
        assertNull(shadowOf(viewer).getNextStartedActivity());
        assertTrue(isPod(doc));
        assertTrue(documentXml(doc).contains("second draft"));
        assertTrue(saves.get(0).isSuccess());
        // An edit to an existing file is audited as "Updated"; a new document is audited as
        // "Created" in the tests below.
        assertTrue(SdkTestSupport.pendingAuditLogs().contains("Updated"));

        File copy = new File(app.getFilesDir(), "copies/report.docx");
        copy.getParentFile().mkdirs();
        // The picker marks the copy as protected, so the next line expects a POD file.
        saveThroughPicker(viewer, R.string.officeview_save_as, copy);
        assertTrue(isPod(copy));
        assertTrue(documentXml(copy).contains("second draft"));

        File pdf = new File(app.getFilesDir(), "copies/report.pdf");
        saveThroughPicker(viewer, R.string.officeview_export_pdf, pdf);
        // ISO-8859-1 maps each byte to one character, so the PDF's text operator "(second draft)
        // Tj" can be searched as a string.
        assertTrue(new String(read(pdf), StandardCharsets.ISO_8859_1).contains("(second draft) Tj"));
    }

    private static void assertCannotSave(Activity viewer) {
        // Save, Save as and Insert image must be disabled and the editor must have no key
        // listener; Export PDF differs between cases, so callers check it themselves.
        assertFalse(button(viewer, R.string.officeview_save).isEnabled());
        assertFalse(button(viewer, R.string.officeview_save_as).isEnabled());
        assertFalse(button(viewer, R.string.officeview_insert_image).isEnabled());
        assertNull(text(viewer).getKeyListener());
    }

    @Test
    public void viewOnlyOpenHandsLinksToTheAppButCannotSaveAndShowsThePolicysWatermark() throws Exception {
        // The watermark policy is stored before opening, because the viewer reads it when it
        // opens.
        setPolicies(DdgPolicyProvider.Policy.ENABLE_ONSCREEN_WATERMARK.getKey(), "true");
        PolarisViewActivity viewer = open(protectedDocx("see https://example.com/terms"), true);

        assertEquals("see https://example.com/terms", text(viewer).getText().toString());
        assertCannotSave(viewer);
        assertFalse(button(viewer, R.string.officeview_export_pdf).isEnabled());
        // The watermark is a BitmapDrawable set as the foreground of officeview.
        assertTrue(viewer.findViewById(R.id.officeview).getForeground() instanceof BitmapDrawable);
        Spanned shown = (Spanned) text(viewer).getText();
        // Clicking the first URLSpan hands the link to the callback's handleUrl, where it is
        // recorded in links.
        shown.getSpans(0, shown.length(), URLSpan.class)[0].onClick(text(viewer));
        assertEquals(Arrays.asList("https://example.com/terms"), links);
    }

    @Test
    public void pdfAndMacroFilesOpenReadOnlyAndCopyPastePolicyClearsTheClipboard() throws Exception {
        // Plain PDF and xlsm files opened with viewOnly false still cannot be saved or edited.
        assertCannotSave(open(plainFile("scan.pdf", "%PDF-1.4\n%%EOF\n"), false));
        assertCannotSave(open(plainFile("budget.xlsm", "macro sheet"), false));

        setPolicies(DdgMobilePolicy.ENABLE_COPY_PASTE.getKey(), "false");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "copied secret"));
        // Config(true) is given directly because protectedDocx without a cipher always makes a POD
        // file.
        PolarisManager.getInstance().openFile(launcher, callback, protectedDocx("draft").getPath(), new PolarisManager.Config(true), false);
        ActivityController<PolarisViewActivity> viewer = Robolectric.buildActivity(PolarisViewActivity.class, viewerIntent()).setup();
        // With copy and paste off, the document stays editable but Export PDF is disabled.
        assertTrue(button(viewer.get(), R.string.officeview_save).isEnabled());
        assertFalse(button(viewer.get(), R.string.officeview_export_pdf).isEnabled());
        // Pausing the viewer empties the clipboard's primary clip.
        viewer.pause();
        assertEquals("", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void newDocumentIsCreatedProtectedInAProtectedFolder() throws Exception {
        // The target file does not exist yet; only its folder is made.
        File doc = new File(app.getFilesDir(), "protected/New document.docx");
        doc.getParentFile().mkdirs();
        PolarisManager.getInstance().newFile(launcher, callback, doc.getPath(), new PolarisManager.Config(true));
        PolarisViewActivity viewer = viewer();
        assertEquals("", text(viewer).getText().toString());

        text(viewer).setText("agenda");
        // The first Save of a new document goes through the picker.
        saveThroughPicker(viewer, R.string.officeview_save, doc);
        assertTrue(isPod(doc));
        assertTrue(documentXml(doc).contains("agenda"));
        assertTrue(SdkTestSupport.pendingAuditLogs().contains("Created"));
    }

    @Test
    public void protectedDocumentOpensEditableFromTheFileExplorerAndIsSavedBack() throws Exception {
        FileExploreMain explorer = explorer();
        File doc = protectedDocx("minutes");
        // The click on the file starts the viewer from the explorer, so viewerIntent watches the
        // explorer's started activities.
        explorer.onFilenameClicked(new SLFile(doc.getPath()));
        PolarisViewActivity viewer = Robolectric.buildActivity(PolarisViewActivity.class, viewerIntent(explorer)).setup().get();
        assertEquals("minutes", text(viewer).getText().toString());
        assertTrue(button(viewer, R.string.officeview_save).isEnabled());

        text(viewer).setText("minutes, approved");
        button(viewer, R.string.officeview_save).performClick();
        // The folder holds only the document after the save, with no temporary or second file
        // left.
        assertEquals(Arrays.asList(doc.getName()), Arrays.asList(doc.getParentFile().list()));
        assertTrue(documentXml(doc).contains("minutes, approved"));
        // The raw bytes on disk do not contain the new text, because the file is stored encrypted.
        assertFalse(new String(FileUtils.readFileToByteArray(doc), StandardCharsets.ISO_8859_1).contains("approved"));
    }

    @Test
    public void imageOpensFromTheFileExplorerAsTheImage() throws Exception {
        FileExploreMain explorer = explorer();
        File png = new File(SLFileMgr.getInstance(app).getDocumentsRootAbsolutePath(), "chart.png");
        // The PNG is written through the container's stream, as the explorer's files are.
        try (java.io.OutputStream out = new DgFileOutputStream(png.getPath())) {
            out.write(pngBytes());
        }
        explorer.onFilenameClicked(new SLFile(png.getPath()));
        PolarisViewActivity viewer = Robolectric.buildActivity(PolarisViewActivity.class, viewerIntent(explorer)).setup().get();
        android.widget.ImageView image = (android.widget.ImageView) find(viewer.findViewById(R.id.officeview), null, android.widget.ImageView.class);
        assertEquals(View.VISIBLE, image.getVisibility());
        // A width of 40 matches the 40 by 30 image from pngBytes.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
        // The text editor is hidden while an image is shown.
        assertEquals(View.GONE, text(viewer).getVisibility());
        assertCannotSave(viewer);
    }

    private static byte[] pngBytes() throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // A black 40 by 30 RGB image is encoded on the JVM with ImageIO.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(40, 30, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void insertImageOpensTheAppsPickerAndThePickedImageIsSaved() throws Exception {
        File doc = protectedDocx("trip");
        PolarisViewActivity viewer = open(doc, false);
        // The caret is put at the end, so the image goes after the text.
        text(viewer).setSelection(text(viewer).length());
        button(viewer, R.string.officeview_insert_image).performClick();
        Intent insert = shadowOf(viewer).getNextStartedActivityForResult().intent;
        // The package manager resolves the intent to PickImageActivity.
        assertEquals(com.selnenia.ddpsl.fileexplore.PickImageActivity.class.getName(),
                app.getPackageManager().resolveActivity(insert, 0).activityInfo.name);

        // the picker's gallery choice, with the device's photo
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The photo is written in the external cache folder, which needs the write permission
        // granted above.
        File photo = new File(app.getExternalCacheDir(), "beach.png");
        FileUtils.writeByteArrayToFile(photo, pngBytes());
        com.selnenia.ddpsl.fileexplore.PickImageActivity picker = Robolectric.buildActivity(
                com.selnenia.ddpsl.fileexplore.PickImageActivity.class, new Intent(insert)).setup().get();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent gallery = shadowOf(picker).getNextStartedActivity();
        // The gallery is answered with a file Uri to the photo.
        shadowOf(picker).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        shadowOf(viewer).receiveResult(insert, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The image is inserted as a placeholder line, "[image: beach.png]", after a line break.
        assertEquals("trip\n[image: beach.png]\n", text(viewer).getText().toString());

        button(viewer, R.string.officeview_save).performClick();
        assertTrue(documentXml(doc).contains("[image: beach.png]"));
    }

    @Test
    public void newDocumentIsCreatedFromTheFileExplorer() throws Exception {
        FileExploreMain explorer = explorer();
        explorer.onOptionsItemSelected(new RoboMenuItem(com.selnenia.ddpsl.R.id.fm_menu_create));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // document
        // Creating a document from the explorer starts the viewer from the explorer.
        Intent intent = viewerIntent(explorer);
        PolarisViewActivity viewer = Robolectric.buildActivity(PolarisViewActivity.class, intent).setup().get();
        text(viewer).setText("agenda");
        File documents = new File(SLFileMgr.getInstance(app).getDocumentsRootAbsolutePath());
        // the explorer's folders are protected: a protected document, saved there protected
        assertEquals(new File(documents, app.getString(com.selnenia.ddpsl.R.string.protected_document) + ".docx"),
                new File(intent.getStringExtra("polaris_view_file_path")));
        File doc = new File(documents, "letter.docx");
        // The first Save goes through the picker, which stores the document as letter.docx instead
        // of the default name.
        saveThroughPicker(viewer, R.string.officeview_save, doc);
        assertTrue(documentXml(doc).contains("agenda"));
        assertTrue(SdkTestSupport.pendingAuditLogs().contains("Created"));

        // saved once, the document has its file: a second Save writes it, without the picker
        text(viewer).setText("agenda, revised");
        button(viewer, R.string.officeview_save).performClick();
        assertNull(shadowOf(viewer).getNextStartedActivity());
        // Only letter.docx is in the folder, so the default-named file was never written.
        assertEquals(Arrays.asList("letter.docx"), Arrays.asList(documents.list()));
        assertTrue(documentXml(doc).contains("agenda, revised"));
    }

    @Test
    public void aFileReadBeforeAnyDocumentIsOpenedEndsItsTransfer() throws Exception {
        // A plain text file, not protected.
        File note = new File(app.getFilesDir(), "note.txt");
        FileUtils.writeStringToFile(note, "note", StandardCharsets.UTF_8);
        // SecureFileImpl is used directly, with no document opened through PolarisManager.
        SecureFileImpl file = new SecureFileImpl();
        // prepareFileTransfer returns 4, equal to the four bytes of "note".
        assertEquals(4, file.prepareFileTransfer(com.privenex.sdk.ISecureFile.IFT_MODE.READ, note.getPath()));
        assertEquals("note", new String(file.readFileData(note.getPath()), StandardCharsets.UTF_8));
        file.endFileTransfer(com.privenex.sdk.ISecureFile.IFT_MODE.READ, note.getPath());
        // After endFileTransfer, length reports 0 for the same path.
        assertEquals(0, file.length(note.getPath()));
    }
}
